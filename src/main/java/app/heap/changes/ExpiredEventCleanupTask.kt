/*
 * Deletes a session's stored events that are older than the retention window. It looks them up by
 * environment, user and session, then deletes each one by the second value of its pair.
 */
package app.heap.changes

import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import session.SessionState
import util.plusMillis

internal class ExpiredEventCleanupTask(
  private val heapApi: HeapApiImpl,
  private val state: EnvironmentState,
  private val session: SessionInfo,
  private val date: Date,
  private val sessionState: SessionState
) : () -> Unit {
  /**
   * The cutoff is the date minus retentionDays days. For example, 30 days gives 30 × 86,400,000 =
   * 2,592,000,000 ms back.
   */
  override operator fun invoke() = HeapApiImpl.eventStore(heapApi).eventsBetween(state.envId, state.userId, session.id, Date(0), date.plusMillis((sessionState.recordingOptions.retentionDays * -1) * 24 * 60 * 60 * 1000L)).forEach { heapApi.eventDeleter().delete(it.second) }
}
