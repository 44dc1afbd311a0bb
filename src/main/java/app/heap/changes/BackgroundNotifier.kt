/*
 * Tells each source, then each runtime bridge, that the app went to the background, passing the
 * date given at construction.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking

class BackgroundNotifier(private val sources: List<Source>,
                         private val bridges: Set<RuntimeBridge>,
                         private val date: Date) : () -> Unit {
    override fun invoke() {
        sources.forEach {
            // Each call blocks until done, so no bridge hears of the change before all sources
            // have.
            runBlocking {
                it.onApplicationBackgrounded(date)
            }
        }
        bridges.forEach{
            runBlocking {
                it.onApplicationBackgrounded(date)
            }
        }
    }
}
