/*
 * Tells one named source that a session has started, passing the foreground-events flag, and logs
 * completion under the source's key. Then, if an activity is currently tracked, it reports that
 * activity to the same source as foregrounded. The activity is read only after the session-start
 * call returns.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.SessionInfo
import logging.Logger
import runtime.ActivityTracker
import runtime.FeatureFlags
import java.util.Date

internal class SourceSessionInitTask(
  private val entry: Map.Entry<String, Source>,
  private val session: SessionInfo,
  private val date: Date
) {
  suspend operator fun invoke() {
    entry.value.onSessionStart(session.id, date, FeatureFlags.foregroundEventsEnabled())

    Logger.debug("Source ${entry.key} has completed all work related to session initialization.")

    val activity = ActivityTracker.currentActivity()

    if (activity != null) {
      entry.value.onActivityForegrounded(activity, date)
    }
  }
}
