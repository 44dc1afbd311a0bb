/*
 * Tells each source, then each runtime bridge, that an activity came to the foreground. It passes
 * the activity info and date fixed at construction.
 */
package app.heap.changes

import activity.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking

class ActivityUpdateNotifier(private val sources: List<Source>,
                             private val bridges: Set<RuntimeBridge>,
                             private val info: ActivityInfo,
                             private val date: Date) : () -> Unit {
    override fun invoke() {
        sources.forEach {
            // runBlocking holds the calling thread until this call returns, so the callbacks run
            // one by one.
            runBlocking {
                it.onActivityForegrounded(info, date)
            }
        }
        bridges.forEach {
            runBlocking {
                it.onActivityForegrounded(info, date)
            }
        }
    }
}
