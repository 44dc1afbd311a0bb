/*
 * Keeps a registry of named sources and runtime bridges, plus an optional default source, all
 * guarded by one fair lock. Each add or remove method changes the registry under the lock, then
 * leaves the lock and posts lifecycle callbacks to the callback executor, but only when the
 * session state is not empty. A newcomer is told to start recording. It then gets a session start,
 * or else an app-foreground call when that flag is on, and then the current activity. A removed
 * entry is told to stop recording.
 */
package bn

import `in`.CallbackExecutor
import runtime.ActivityTracker
import runtime.FeatureFlags
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import kotlinx.coroutines.runBlocking
import logging.Logger
import session.SessionState
import activity.ActivityInfo
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SourceManager(private val callbackExecutor: CallbackExecutor) {
    /**
     * Fair mode hands the lock to waiting threads in arrival order.
     */
    private val lock = ReentrantLock(true)
    private val sourcesByName: MutableMap<String, Source> = mutableMapOf()
    /**
     * Weak keys let a bridge that nothing else references drop out of the set without
     * removeRuntimeBridge being called.
     */
    private val runtimeBridges: MutableSet<RuntimeBridge> =
        Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>())
    private var currentSource: Source? = null

    private fun runLocked(block: () -> Unit) {
        lock.withLock(block)
    }

    // Runs the suspending block to completion on the callback executor.
    private fun postCallback(block: suspend () -> Unit) = callbackExecutor.execute { runBlocking { block() } }

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date, currentState: SessionState) {
        var added = false

        runLocked {
            added = runtimeBridges.add(bridge)
        }

        // add returns false for a bridge that is already present, so registering it again posts no
        // callbacks.
        if (!added) {
            return
        }

        Logger.log("Registered runtime bridge ${bridge.javaClass.name}")

        if (currentState == SessionState.empty()) {
            return
        }

        // The activity and flag are read on the caller's thread before posting, so the callback
        // replays the state as it was at registration.
        val activityInfoSnapshot: ActivityInfo? = ActivityTracker.currentActivity()
        val foregroundEventsEnabled = FeatureFlags.foregroundEventsEnabled()

        postCallback {
            bridge.onStartRecording(currentState.recordingOptions)
            when {
                // The session must expire strictly after the timestamp: expiration 1000 with
                // timestamp 900 starts a session, while 1000 with 1000 falls through to the
                // foreground branch, or to nothing when the flag is off.
                currentState.environment.sessionExpirationTime > timestamp.time -> bridge.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    foregroundEventsEnabled
                )
                foregroundEventsEnabled -> bridge.onApplicationForegrounded(timestamp)
            }

            activityInfoSnapshot?.apply { bridge.onActivityForegrounded(this, timestamp) }
        }
    }

    fun addSource(source: Source, isDefault: Boolean, timestamp: Date, currentState: SessionState) {
        var oldSource: Source? = null
        var existingSource: Source? = null
        var duplicated = false

        runLocked {
            existingSource = sourcesByName[source.name]

            // Only the same instance counts as a duplicate. A different object with the same name
            // replaces the entry, and the old one is stopped in the callback.
            if (existingSource != null && existingSource == source) {
                Logger.log("Source ${source.name} is already registered. Ignoring duplicate registration.")
                duplicated = true
                return@runLocked
            }

            sourcesByName[source.name] = source
            Logger.log("Source ${source.name} successfully registered.")

            if (isDefault) {
                oldSource = currentSource
                currentSource = source
            } else if (currentSource?.name == source.name) {
                oldSource = currentSource
                currentSource = null
            }
        }

        if (duplicated) {
            return
        }

        oldSource?.run {
            if (isDefault) {
                Logger.log("Replaced default source ${this.name} with ${source.name}")
            } else {
                Logger.log("Removed default source ${this.name} when setting a new non-default source of " +
                        "the same name.")
            }
        }

        if (currentState == SessionState.empty()) {
            return
        }

        val activityInfoSnapshot: ActivityInfo? = ActivityTracker.currentActivity()
        val foregroundEventsEnabled = FeatureFlags.foregroundEventsEnabled()

        postCallback {
            // Only the same-name predecessor is stopped. A default that was replaced under a
            // different name stays in the map and gets no callback.
            existingSource?.onStopRecording()
            source.onStartRecording(currentState.recordingOptions)
            when {
                currentState.environment.sessionExpirationTime > timestamp.time -> source.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    foregroundEventsEnabled
                )
                foregroundEventsEnabled -> source.onApplicationForegrounded(timestamp)
            }

            activityInfoSnapshot?.apply { source.onActivityForegrounded(this, timestamp) }
        }
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge, currentState: SessionState) {
        var removed = false

        runLocked {
            removed = runtimeBridges.remove(bridge)
        }

        if (!removed) {
            return
        }

        if (currentState == SessionState.empty()) {
            Logger.log("Removed runtime bridge ${bridge.javaClass.name}")
            return
        }

        // The stop is only queued, so the log below can run before the bridge has actually
        // stopped.
        postCallback {
            bridge.onStopRecording()
        }

        Logger.log("Removed runtime bridge ${bridge.javaClass.name}")
    }

    fun removeSource(name: String, currentState: SessionState) {
        var removed: Source? = null

        runLocked {
            // An unknown name yields null. In that case the posted callback, if any, does nothing.
            removed = sourcesByName.remove(name)
            removed?.run { Logger.log("Removed source ${this.name}.") }

            if (currentSource?.name == name) {
                currentSource = null
            }
        }

        if (currentState == SessionState.empty()) {
            return
        }

        postCallback {
            removed?.onStopRecording()
        }
    }

    /**
     * Read without taking the lock.
     */
    fun getCurrentSource(): Source? = currentSource

    /**
     * Returns the live backing map rather than a copy, read without the lock.
     */
    fun getSourcesByName(): Map<String, Source> = sourcesByName

    /**
     * The live set: entries can vanish here once their bridges are garbage collected.
     */
    fun getRuntimeBridges(): Set<RuntimeBridge> = runtimeBridges
}
