/*
 * Checks PageViewCache's eviction: with room for two pages, adding a third evicts the least
 * recently used page and returns its key.
 */
package app.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pageview.PageView

class PageViewCacheTest {
    private val cache = PageViewCache(maxPages = 2, evictCount = 1)
    private val home = PageView("home")

    private fun put(key: String, page: PageView = PageView(key)): List<String> {
        Thread.sleep(5) // the entries' dates must differ for the eviction order
        return cache.putPageView(page, key)
    }

    @Test
    fun theLeastRecentlyUsedPageIsEvictedPastMaxPages() {
        assertEquals(listOf<String>(), put("a", home))
        put("b")
        Thread.sleep(5)
        assertEquals(home, cache.getPageView("a"))

        // Reading a refreshed it, so putting c past maxPages 2 evicts b, the page least recently
        // used.
        assertEquals(listOf("b"), put("c"))
        assertNull(cache.getPageView("b"))
        assertEquals("a", cache.findKey(home))

        cache.removeKeys(listOf("a"))
        assertNull(cache.findKey(home))
    }
}
