/*
 * Tells a runtime bridge that a session has started, passing the foreground-events flag. Then, if
 * an activity is currently tracked, it reports that activity as foregrounded with the same date.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.SessionInfo
import runtime.ActivityTracker
import runtime.FeatureFlags
import java.util.Date

internal class BridgeSessionInitTask(
  private val bridge: RuntimeBridge,
  private val session: SessionInfo,
  private val date: Date
) {
  suspend operator fun invoke() {
    bridge.onSessionStart(session.id, date, FeatureFlags.foregroundEventsEnabled())

    val activity = ActivityTracker.currentActivity()

    if (activity != null) {
      bridge.onActivityForegrounded(activity, date)
    }
  }
}
