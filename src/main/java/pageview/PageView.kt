package pageview

import java.net.URI

/**
 * A page as a source reports it; the properties are sanitized when it is tracked.
 */
data class PageView(
    val title: String? = null,
    val uri: URI? = null,
    val sourceProperties: Map<String, Any> = emptyMap(),
    val properties: Map<String, Any> = emptyMap()
)
