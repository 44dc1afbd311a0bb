/*
 * Tells each source, then each runtime bridge, that the app came to the foreground, passing the
 * date given at construction.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking

class ForegroundNotifier(private val sources: List<Source>,
                         private val bridges: Set<RuntimeBridge>,
                         private val date: Date) : () -> Unit {
    override fun invoke() {
        sources.forEach {
            // runBlocking waits for each suspend call, so all sources finish before any bridge is
            // called.
            runBlocking {
                it.onApplicationForegrounded(date)
            }
        }
        bridges.forEach {
            runBlocking {
                it.onApplicationForegrounded(date)
            }
        }
    }
}
