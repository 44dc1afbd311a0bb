/*
 * Checks a track call before it goes ahead. Bad event names are refused; otherwise a session is
 * started at the given date and its transition is returned, unless no environment is loaded.
 */
package app.heap.changes

import java.util.Date
import logging.Logger
import session.StateTransition
import session.SessionState

internal class TrackEventGuard internal constructor(private val eventName: String,
                                                    private val heapApi: HeapApiImpl,
                                                    private val date: Date) : () -> StateTransition? {
    override fun invoke(): StateTransition?  {
        when {
            eventName.isEmpty() -> {
                Logger.warn("Event name is empty. Ignoring call to Heap.track.")
                return null
            }
            // length counts UTF-16 code units, so a name of 1024 units passes while one of 1025 is
            // refused.
            eventName.length > 1024 -> {
                Logger.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
                return null
            }
            else -> {
                val transition = heapApi.sessionManager.startSession(true, date)
                // This check runs after startSession, so the session may already be started even
                // when null is returned.
                if (heapApi.sessionManager.getCurrentState() == SessionState.empty()) {
                    Logger.warn("No current environment loaded. Event will not be tracked.")
                    return null
                }
                return transition
            }
        }
    }
}
