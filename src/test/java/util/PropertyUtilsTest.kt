/*
 * Tests property sanitizing, Timestamp conversion and URI-to-pageview-URL conversion. Sanitizing
 * is checked with both length limits set to 3, so each dropped or cut entry traces to one rule.
 */
package util

import com.google.protobuf.Timestamp
import java.net.URI
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zm.TypedValue

@RunWith(RobolectricTestRunner::class)
class PropertyUtilsTest {
    @Test
    fun sanitizeDropsUnsupportedLongKeyedAndBlankPropertiesAndTruncatesValues() {
        val typed = object : TypedValue {
            override fun toPropertyString() = "t"
        }
        val properties = mapOf(
            "a" to "ab\uD83D\uDE00", // the cut would split the surrogate pair
            "b" to listOf(1),
            "long" to "x",
            "c" to "   x",
            "d" to 12345,
            "e" to typed,
            " " to "v"
        )

        // The list is unsupported, and the key long exceeds three units. "   x" is cut to three
        // spaces and becomes blank, and the key " " is blank. 12345 becomes "123", the typed value
        // becomes "t", and "a", which is four UTF-16 units, is cut back to "ab" rather than split.
        assertEquals(mapOf("a" to "ab", "d" to "123", "e" to "t"), properties.sanitizeProperties(3, 3))
    }

    @Test
    fun timestampsKeepMillisAndUrlsKeepTheirParts() {
        val timestamp = Timestamp.newBuilder().timestampFrom(Date(1500))
        // 1500 ms becomes 1 second plus 500,000,000 nanos.
        assertEquals(1L to 500_000_000, timestamp.seconds to timestamp.nanos)
        // Converting back drops the sub-millisecond part, so 500,999,999 ns still gives 1500 ms.
        assertEquals(Date(1500), timestamp.toBuilder().setNanos(500_999_999).build().toDate())

        val url = URI("https://example.test/a/b?q=1#top").toPageviewUrl()
        assertEquals(listOf("example.test", "/a/b", "q=1", "top"), listOf(url.host, url.path, url.query, url.fragment))
        // A relative URI has no host, which maps to an empty host string.
        assertEquals("", URI("/relative").toPageviewUrl().host)
    }
}
