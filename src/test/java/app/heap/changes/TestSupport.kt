/*
 * Lets tests wait for HeapApiImpl's background work, read the messages its event store holds, and
 * see which source callbacks arrived. settle() posts one marker to each of the task queue and the
 * callback executor and blocks until both have run. Tests call it after their API calls and before
 * reading messages() or a RecordingSource's calls.
 */
package app.heap.changes

import activity.ActivityInfo
import io.heap.core.Options
import io.heap.core.api.plugin.contract.Source
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the task queue and the callback executor have run all that was given to them. */
internal fun HeapApiImpl.settle() {
    val latch = CountDownLatch(2)
    HeapApiImpl.taskQueue(this).enqueue { latch.countDown() }
    callbackExecutor.execute { latch.countDown() }
    // check throws IllegalStateException if both markers have not run within 10 seconds, so a
    // stuck queue fails the test instead of hanging it.
    check(latch.await(10, TimeUnit.SECONDS))
}

/**
 * Unwraps each stored entry to its message; call settle() first so queued writes have landed.
 */
internal fun HeapApiImpl.messages() = HeapApiImpl.eventStore(this).messages().map { it.message }

/** Records each callback it gets as a line. */
internal class RecordingSource(override val name: String = "recording") : Source {
    /**
     * Synchronized so that appends made by callbacks and reads made by the test thread don't race.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override suspend fun onStartRecording(options: Options) { calls += "start" }
    override suspend fun onStopRecording() { calls += "stop" }
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregroundEventsEnabled: Boolean) {
        calls += "session $sessionId"
    }
    override suspend fun onApplicationForegrounded(timestamp: Date) { calls += "foreground" }
    override suspend fun onApplicationBackgrounded(timestamp: Date) { calls += "background" }
    override suspend fun onActivityForegrounded(activityInfo: ActivityInfo, timestamp: Date) {
        calls += "activity ${activityInfo.name}"
    }
}
