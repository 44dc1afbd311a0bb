package xm

import io.heap.core.R

object ResourceKeys {
    /**
     * "mobile", or by the configuration's qualifiers "tablet", "tv", "watch" or "automotive".
     */
    val deviceType = R.string.device_type
}
