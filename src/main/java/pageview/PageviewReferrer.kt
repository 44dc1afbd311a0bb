/*
 * Holds a referrer URL string; url() returns it unchanged.
 */
package pageview

class PageviewReferrer(private val url: String) {
    fun url() = url
}
