/*
 * Extension helpers that convert between protobuf Timestamps and Dates, map a URI onto a pageview
 * URL message, and clean event properties. sanitizeProperties works in a fixed order: it drops
 * unsupported value types, then over-long keys, then converts and truncates values, and finally
 * drops blank keys or values, logging each entry it drops or shortens.
 */
package util

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos
import java.net.URI
import java.util.Date
import logging.Logger
import zm.TypedValue

internal fun Date.plusMillis(millis: Long) = Date(this.time + millis)

internal fun Timestamp.Builder.timestampNow() =
    System.currentTimeMillis().let { timestampFromMillis(it) }

internal fun Timestamp.Builder.timestampFrom(date: Date) = timestampFromMillis(date.time)

/**
 * Keys longer than the limit, counted in UTF-16 units, are dropped rather than shortened.
 */
internal fun Map<String, Any>.filterKeysByLength(length: Int) =
    filterKeys {
        (it.length <= length).also { retained ->
            if (!retained) {
                Logger.info("Property {$it} was omitted because because its name exceeds $length UTF-16 code units.")
            }
        }
    }

/**
 * Splits milliseconds into whole seconds plus the remainder as nanos; for example, 1234 gives
 * seconds 1 and nanos 234000000.
 */
private fun Timestamp.Builder.timestampFromMillis(millis: Long) =
    setSeconds(millis / 1000)
        .setNanos(((millis % 1000) * 1000000).toInt())
        .build()


private fun String.truncate(maxLength: Int): Pair<String, Boolean> {
    if (length <= maxLength) {
        return this to false
    }

    // Cut one unit earlier when the cut would split a surrogate pair.
    val endIndex = if (offsetByCodePoints(maxLength - 1, 1) >= maxLength + 1) {
        // For example, with maxLength 3 on "ab" followed by an emoji and "c", the emoji fills
        // indices 2 and 3, and stepping one code point from index 2 lands on 4, so the cut falls
        // at 2 and gives "ab".
        maxLength - 1
    } else {
        maxLength
    }

    return substring(0, endIndex) to true
}

fun Map<String, Any>.sanitizeProperties(
    maxKeyLength: Int = 512,
    valueMaxLength: Int = 1024
): Map<String, String> =
    filter { (key, value) ->
        (value is String || value is Number || value is Boolean || value is TypedValue)
            .also { retained ->
                if (!retained) {
                    Logger.info("Property {$key} was omitted because its value is not a supported type.")
                }
            }
    }
        .filterKeysByLength(maxKeyLength)
        .mapValues { (key, value) ->
            val valueString: String = (value as? TypedValue)?.toPropertyString() ?: value.toString()
            // Non-String values are first turned into text, TypedValue through toPropertyString
            // and all others through toString, so the length limit applies to that text.
            valueString.truncate(valueMaxLength).let { (value, truncated) ->
                if (truncated) {
                    Logger.info("Value for property {$key} exceeded $valueMaxLength UTF-16 code units and was truncated.")
                }

                value
            }
        }
        .filter { (k, v) ->
            (k.isNotBlank() && v.isNotBlank()).also { keepProperty ->
                if (!keepProperty) {
                    Logger.info("A property was omitted because its key or value was blank. Key: {$k}, Value: {$v}.")
                }
            }
        }

/**
 * Precision below a millisecond is lost; for example, seconds 1 and nanos 234999999 give 1234 ms.
 */
fun Timestamp.toDate() =
    Date(this.seconds * 1000 + this.nanos / 1000000)

/**
 * Copies only the non-null host, path, query and fragment, without scheme or port, and
 * java.net.URI returns the path, query and fragment in decoded form.
 */
fun URI.toPageviewUrl() =
    CommonProtos.PageviewInfo.Url.newBuilder().let { protoUrl ->
        if (host != null) {
            protoUrl.setHost(host)
        }

        if (path != null) {
            protoUrl.setPath(path)
        }

        if (query != null) {
            protoUrl.setQuery(query)
        }

        if (fragment != null) {
            protoUrl.setFragment(fragment)
        }

        protoUrl.build()
    }

internal fun Map<String, String>.toProtoValues() = this.mapValues {
    CommonProtos.Value.newBuilder()
        .setString(it.value)
        .build()
}
