/*
 * Builds a track message for an existing pageview and hands it, with the callback task, to the
 * session provider for sending. The message combines environment state, context info, session,
 * pageview and properties, and carries an empty payload rather than an event.
 */
package app.heap.changes

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import sdk.LibraryProvider
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos
import java.util.Date
import tasks.Task
import util.timestampFrom
import util.toProtoValues

internal class PageviewTrackTask(
  private val heapApi: HeapApiImpl,
  private val state: EnvironmentState,
  private val session: SessionInfo,
  private val date: Date,
  private val callback: Task,
  private val pageview: PageviewInfo,
  private val library: LibraryProvider?
) : () -> Unit {
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).sendMessage(state.envId, state.userId, session.id, date, TrackProtos.Message.newBuilder().apply {
    pageviewId = pageview.id
    envId = state.envId
    userId = state.userId

    // The identity is copied only when the state has one, so an unset identity stays unset on the
    // message.
    if (state.hasIdentity()) {
      identity = state.identity
    }

    timestamp = Timestamp.newBuilder().timestampFrom(date)
    appInfo = heapApi.contextInfo.getApplicationInfo()
    version = heapApi.contextInfo.getLibraryInfo()
    deviceInfo = heapApi.contextInfo.getDeviceInfo()

    // Library info is added only when a provider was given and it returns a non-null value.
    library?.libraryInfo()?.also { libraryInfo = it }
    sessionInfo = session
    pageviewInfo = pageview

    putAllProperties(state.propertiesMap.toProtoValues())

    empty = Empty.getDefaultInstance()

  }, callback)
}
