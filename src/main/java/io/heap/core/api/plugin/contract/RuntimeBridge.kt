package io.heap.core.api.plugin.contract

import activity.ActivityInfo
import io.heap.core.Options
import java.util.Date

/**
 * Handed in by the library's callers; gets recording, session and lifecycle callbacks in order.
 */
interface RuntimeBridge {
    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregroundEventsEnabled: Boolean)

    suspend fun onApplicationForegrounded(timestamp: Date)

    suspend fun onApplicationBackgrounded(timestamp: Date)

    suspend fun onActivityForegrounded(activityInfo: ActivityInfo, timestamp: Date)
}
