/*
 * Gives each callback a random string id and a daemon Timer that, after timeoutMillis, fails the
 * callback with a timeout Throwable. Entries stay in pendingCallbacks until completeCallback
 * removes them, and the timer task calls completeCallback inside locker.withLock.
 */
package app.bridge

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class TimeoutRegistry {
    val locker = Locker()
    private val pendingCallbacks = mutableMapOf<String, Entry>()

    fun registerCallback(timeoutMillis: Long, callback: (Result<Any?>) -> Unit): String =
        locker.withLock {
            val callbackId = UUID.randomUUID().toString()
            // Timer(true) runs on a daemon thread, so a pending timeout does not keep the JVM
            // alive; schedule rejects a negative timeoutMillis.
            val timer = Timer(true).apply {
                val timerTask = object : TimerTask() {
                    override fun run() {
                        locker.withLock {
                            completeCallback(
                                callbackId,
                                Result.failure(Throwable("A timeout occurred while waiting for the bridge."))
                            )
                        }
                    }
                }
                schedule(timerTask, timeoutMillis)
            }
            pendingCallbacks[callbackId] = Entry(callback, timer)
            callbackId
        }

    private fun completeCallback(callbackId: String, result: Result<Any?>) {
        // The entry is removed before the callback is invoked, so a repeated completion for the
        // same id returns early and each callback runs at most once here.
        val pendingCallback = this.pendingCallbacks.remove(callbackId) ?: return

        pendingCallback.timer.cancel()
        pendingCallback.callback.invoke(result)
    }

    private data class Entry(val callback: (Result<Any?>) -> Unit, val timer: Timer)
}
