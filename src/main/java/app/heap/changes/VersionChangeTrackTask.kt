/*
 * Builds and sends a track message that records a version change, with the callback task passed to
 * the session provider. It carries the same state, context, session, pageview and property fields
 * as a pageview track. It also carries an event whose version-change body holds the previous app
 * info, when known, and the current library info.
 */
package app.heap.changes

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos
import java.util.Date
import session.StateChanges
import tasks.Task
import `in`.RandomIdGenerator
import util.timestampFrom
import util.toProtoValues

internal class VersionChangeTrackTask(
  private val heapApi: HeapApiImpl,
  private val state: EnvironmentState,
  private val session: SessionInfo,
  private val date: Date,
  private val callback: Task,
  private val pageview: PageviewInfo,
  private val stateChanges: StateChanges
) : () -> Unit {
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).sendMessage(state.envId, state.userId, session.id, date, TrackProtos.Message.newBuilder().apply {
      // A fresh random id is drawn on every invocation, so this message never reuses the given
      // pageview's id.
      pageviewId = RandomIdGenerator.nextId()
      envId = state.envId
      userId = state.userId

      // The identity is copied only when the state has one; otherwise the field stays unset.
      if (state.hasIdentity()) {
        identity = state.identity
      }

      timestamp = Timestamp.newBuilder().timestampFrom(date)
      appInfo = heapApi.contextInfo.getApplicationInfo()
      version = heapApi.contextInfo.getLibraryInfo()
      deviceInfo =  heapApi.contextInfo.getDeviceInfo()
      sessionInfo = session
      pageviewInfo = pageview
      putAllProperties(state.propertiesMap.toProtoValues())

      event = TrackProtos.Event.newBuilder().apply {
        // The library version comes from the context info, separate from the app version
        // below.
        libraryVersion = heapApi.contextInfo.getLibraryInfo().version

        versionChange = TrackProtos.VersionChange.newBuilder().apply {
          // When previousAppInfo is null, the application field is left unset rather than filled
          // with a default.
          stateChanges.previousAppInfo?.also { application = it }
          version = heapApi.contextInfo.getLibraryInfo()
        }.build()
      }.build()

    }, callback)
}
