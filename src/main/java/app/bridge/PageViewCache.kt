/*
 * Stores page views by key with a last-used Date, and once the map exceeds maxPages it drops the
 * evictCount least recently used entries. Each method runs inside locker.withLock, and both
 * storing and reading refresh an entry's timestamp.
 */
package app.bridge

import pageview.PageView
import java.util.Date

class PageViewCache(
    val maxPages: Int = 100,
    val evictCount: Int = 20
) {

    private val pages = mutableMapOf<String, Pair<PageView, Date>>()

    private val locker = Locker()

    fun putPageView(pageview: PageView, pageviewKey: String): List<String> = locker.withLock {
        pages[pageviewKey] = pageview to Date()

        // With the defaults, the 101st entry evicts 20 and leaves 81.
        if (pages.count() <= this.maxPages)
            return@withLock listOf()

        // Evict the entries that were touched longest ago
        val keysToDelete = this.pages.map { it.key to it.value.second }
            .sortedBy { it.second }
            .take(this.evictCount)
            .map { it.first }

        keysToDelete.forEach { this.pages.remove(it) }

        return@withLock keysToDelete
    }

    fun getPageView(pageviewKey: String): PageView? = locker.withLock {
        val pageview = pages[pageviewKey]?.first
        if(pageview != null) {
            // Reading refreshes the timestamp, so pages that are read survive eviction.
            this.pages.put(pageviewKey, pageview to Date())
        }
        pageview
    }

    /**
     * Returns the first key whose value equals pageview, or null.
     */
    fun findKey(pageview: PageView) : String? = locker.withLock {
        this.pages
            .map { it.value.first to it.key }
            .find { it.first == pageview }?.second
    }

    fun removeKeys(deadKeys: List<String>): List<String> = locker.withLock {
        deadKeys.forEach { this.pages.remove(it) }
        return@withLock deadKeys
    }
}
