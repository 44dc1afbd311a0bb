/*
 * Buffers custom events under a lock and turns each one into a track message when flushed. Every
 * message is stamped with its pageview, the environment's properties and the context info.
 */
package events

import com.google.protobuf.Timestamp
import gn.ContextInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos
import java.util.Date
import storage.SessionProvider
import util.timestampFrom
import util.toProtoValues

/**
 * Holds custom events, each under the pageview that setPageviewInfo last gave, until flush() sends
 * them. The messages are built in flush(), on the task queue, after the device IDs are fetched.
 */
internal class EventTracker(
    private val contextInfo: ContextInfo,
    private val sessionProvider: SessionProvider
) {
    private class PendingEvent(
        val state: EnvironmentState,
        val pageview: PageviewInfo,
        val name: String,
        val properties: Map<String, String>,
        val date: Date
    )

    private val pending = mutableListOf<PendingEvent>()

    /**
     * Written by runTasks on the caller's thread and read in track; each event keeps the value it
     * had when tracked, so a later change does not move events already buffered.
     */
    @Volatile
    private var pageviewInfo: PageviewInfo = PageviewInfo.getDefaultInstance()

    fun setPageviewInfo(pageviewInfo: PageviewInfo) {
        this.pageviewInfo = pageviewInfo
    }

    fun track(state: EnvironmentState, name: String, properties: Map<String, String>, date: Date) {
        // The state passed in fixes the event's user, session and identity as they stood when it
        // was tracked.
        synchronized(pending) { pending += PendingEvent(state, pageviewInfo, name, properties, date) }
    }

    fun flush() {
        // The list is copied and cleared under the lock, so no event is sent twice, and events
        // tracked during sending wait for the next flush.
        val events = synchronized(pending) { pending.toList().also { pending.clear() } }
        events.forEach {
            sessionProvider.sendMessage(it.state.envId, it.state.userId, it.state.activeSession.id, it.date, message(it)) {}
        }
    }

    private fun message(tracked: PendingEvent) = TrackProtos.Message.newBuilder().apply {
        pageviewId = tracked.pageview.id
        envId = tracked.state.envId
        userId = tracked.state.userId
        // Without an identity on the state, the message's identity stays unset.
        if (tracked.state.hasIdentity()) {
            identity = tracked.state.identity
        }
        timestamp = Timestamp.newBuilder().timestampFrom(tracked.date)
        appInfo = contextInfo.getApplicationInfo()
        version = contextInfo.getLibraryInfo()
        deviceInfo = contextInfo.getDeviceInfo()
        sessionInfo = tracked.state.activeSession
        pageviewInfo = tracked.pageview
        // The environment's properties become message properties, while the event's own properties
        // go on its custom part.
        putAllProperties(tracked.state.propertiesMap.toProtoValues())
        event = TrackProtos.Event.newBuilder().apply {
            libraryVersion = contextInfo.getLibraryInfo().version
            custom = TrackProtos.Event.Custom.newBuilder()
                .setName(tracked.name)
                .putAllProperties(tracked.properties.toProtoValues())
                .build()
        }.build()
    }
}
