/*
 * Wraps a flush of the event tracker as a callable with no result.
 */
package app.heap.changes

import events.EventTracker

class FlushLambda internal constructor(private val eventTracker: EventTracker) : () -> Unit {
    override fun invoke() { eventTracker.flush() }
}
