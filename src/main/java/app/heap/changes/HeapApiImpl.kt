/*
 * Builds the library's parts from the application context, counts started activities to tell
 * sources and bridges about foreground, background and resumed activities, and turns recording,
 * identity and tracking calls into session-manager transitions. runTasks reads each transition's
 * change flags and dispatches the matching tasks. Source and bridge callbacks queue on
 * callbackExecutor, a single thread that keeps their order. The task queue has a thread of its
 * own, and its first task fetches the device IDs. One sessionStore backs the session provider, the
 * event tracker's sends, eventWriter, eventDeleter and the companion accessors.
 */
package app.heap.changes

import activity.ActivityInfo
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import bn.SourceManager
import bridge.Bridge
import environment.EnvironmentStore
import events.EventTracker
import gn.ContextInfo
import `in`.CallbackExecutor
import `in`.ContextInfoBuilder
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import kotlinx.coroutines.runBlocking
import pageview.PageView
import pageview.PageviewReferrer
import runtime.ActivityTracker
import sdk.LibraryProvider
import session.SessionManager
import session.StateTransition
import storage.SessionProvider
import storage.SessionStore
import storage.SourceProvider
import tasks.Task
import tasks.TaskQueue
import util.sanitizeProperties

/**
 * The library's start: built on the app's context, it creates the parts, follows the app's
 * activities, and after each state change runs the tasks that the changes call for. Messages end in
 * the session store.
 */
class HeapApiImpl(context: Context) {
    internal val contextInfo: ContextInfo =
        ContextInfoBuilder.ContextInfoBuilderFactory(context.applicationContext).create()
    /**
     * The thunk builds the file-backed EnvironmentStore once, here; a later instance on the same
     * app loads the environments saved under filesDir/environments.
     */
    internal val sessionManager =
        SessionManager(EnvironmentStoreThunk(EnvironmentStore.Builder(context))(), contextInfo)
    internal val callbackExecutor = CallbackExecutor()
    internal val sourceManager = SourceManager(callbackExecutor)
    private val sessionStore = SessionStoreThunk(SessionStore.Builder())()
    private val sessionProvider = SessionProviderThunk(SessionProvider.Builder(sessionStore))()
    /**
     * TaskQueue makes its own CallbackExecutor, so queued tasks run on a different thread from
     * source and bridge callbacks, and no order holds between the two.
     */
    private val taskQueue = TaskQueue()
    private val eventTracker = EventTracker(contextInfo, sessionProvider)
    private val bridge = BridgeFactoryThunk(Bridge.Builder())()
    private val sourceProvider = SourceProviderThunk(SourceProvider.Builder())()

    internal val eventWriter get() = sessionStore

    internal fun eventDeleter() = sessionStore

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Started minus stopped activities; only the steps from 0 to 1 and from 1 to 0 notify.
        // With activities A and B: A starts (1, foreground), B starts (2), A stops (1), B stops
        // (0, background).
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ == 0) {
                // The date and the source and bridge lists are taken at the lifecycle event, not
                // when the executor runs the notifier.
                callbackExecutor.execute(ForegroundNotifier(sources(), bridges(), Date()))
            }
        }

        override fun onActivityResumed(activity: Activity) {
            val info = ActivityInfo(activity.javaClass.name)
            // Set before the notifier is queued, so currentActivity() already returns this
            // activity to code that runs later; onActivityPaused clears it again.
            ActivityTracker.resumedActivity = info
            callbackExecutor.execute(ActivityUpdateNotifier(sources(), bridges(), info, Date()))
        }

        override fun onActivityPaused(activity: Activity) {
            ActivityTracker.resumedActivity = null
        }

        override fun onActivityStopped(activity: Activity) {
            if (--startedActivities == 0) {
                callbackExecutor.execute(BackgroundNotifier(sources(), bridges(), Date()))
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        // Both IDs must be fetched before a message first reads the device info.
        taskQueue.enqueue {
            contextInfo.fetchAdvertiserId()
            contextInfo.fetchVendorId()
        }
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun startRecording(environmentId: String, options: Options = Options(), timestamp: Date = Date()) =
        runTasks(sessionManager.startRecording(environmentId, options, timestamp), timestamp)

    fun stopRecording(deleteUser: Boolean = false, timestamp: Date = Date()) =
        runTasks(sessionManager.stopRecording(deleteUser), timestamp)

    fun identify(identity: String, timestamp: Date = Date()) =
        runTasks(sessionManager.setIdentity(identity, timestamp), timestamp)

    fun resetIdentity(timestamp: Date = Date()) =
        runTasks(sessionManager.resetIdentity(timestamp), timestamp)

    /**
     * No state transition runs here; the sanitized map is written with a snapshot of the current
     * state.
     */
    fun addUserProperties(properties: Map<String, Any>) =
        dispatch(EnvironmentPropertyWriter(properties.sanitizeProperties(), this, sessionManager.getCurrentState()))

    fun addEventProperties(properties: Map<String, Any>) {
        sessionManager.addEventProperties(properties.sanitizeProperties())
    }

    fun removeEventProperty(name: String) {
        sessionManager.removeEventProperty(name)
    }

    fun clearEventProperties() {
        sessionManager.clearEventProperties()
    }

    fun track(event: String, properties: Map<String, Any> = emptyMap(), timestamp: Date = Date()) {
        // A null transition drops the event, as with an empty name. runTasks must run before
        // track: a started or extended session resets the tracker's pageview, which track
        // captures.
        val transition = TrackEventGuard(event, this, timestamp)() ?: return
        runTasks(transition, timestamp)
        eventTracker.track(transition.currentState.environment, event, properties.sanitizeProperties(), timestamp)
        // The flush is dispatched after the event is buffered, so this event is among those it
        // sends.
        dispatch(FlushLambda(eventTracker))
    }

    fun trackPageview(
        page: PageView,
        referrer: PageviewReferrer? = null,
        library: LibraryProvider? = null,
        timestamp: Date = Date()
    ) {
        // The library name falls back to "source" when no provider is given or the provider
        // returns no info.
        val transition = sessionManager.trackPageview(
            page.sourceProperties.sanitizeProperties(),
            page.properties.sanitizeProperties(),
            page.title,
            referrer?.url(),
            page.uri,
            library?.libraryInfo()?.name ?: "source",
            timestamp
        )
        // Session tasks run even when no pageview is tracked; only the pageview's own work is
        // skipped.
        runTasks(transition, timestamp)
        if (!transition.changes.pageviewTracked) {
            return
        }

        val state = transition.currentState
        // runBlocking holds the caller's thread until the pageview is built.
        val pageview = runBlocking { trackPageviewCoroutine(transition, this@HeapApiImpl, page, referrer, timestamp) }
        dispatch(PageviewTrackTask(this, state.environment, state.environment.activeSession, timestamp, {}, pageview, library))
        runBlocking { uncommittedInteractionCoroutine(eventTracker, state, this@HeapApiImpl, page, referrer, timestamp) }
    }

    fun addSource(source: Source, isDefault: Boolean = false) =
        sourceManager.addSource(source, isDefault, Date(), sessionManager.getCurrentState())

    fun removeSource(name: String) = sourceManager.removeSource(name, sessionManager.getCurrentState())

    fun addRuntimeBridge(bridge: RuntimeBridge) =
        sourceManager.addRuntimeBridge(bridge, Date(), sessionManager.getCurrentState())

    fun removeRuntimeBridge(bridge: RuntimeBridge) =
        sourceManager.removeRuntimeBridge(bridge, sessionManager.getCurrentState())

    /**
     * toList copies the values, so a queued callback iterates the sources registered now, even if
     * one is added or removed before it runs.
     */
    private fun sources() = sourceManager.getSourcesByName().values.toList()

    private fun bridges() = sourceManager.getRuntimeBridges().toSet()

    private fun dispatch(task: Task) = SessionDispatchTask(this, task)()

    /**
     * Runs, in order, the tasks that the changes of the transition call for. Sources and bridges
     * are told on the callback executor, messages go through the task queue.
     */
    private fun runTasks(transition: StateTransition, date: Date) {
        val state = transition.currentState
        val environment = state.environment
        val session = environment.activeSession
        val changes = transition.changes

        if (changes.sessionStarted || changes.recordingExtended) {
            eventTracker.setPageviewInfo(state.lastPageview)
        }
        if (changes.userStarted) {
            dispatch(IdentityUpdateTask(this, environment))
        }
        if (changes.identitySet) {
            dispatch(IdentifyTask(this, environment, date, changes))
        }
        if (changes.versionChanged) {
            dispatch(VersionChangeTrackTask(this, environment, session, date, {}, state.lastPageview, changes))
        }
        if (changes.recordingExtended) {
            dispatch(SessionRefreshTask(this, state))
        }
        if (changes.recordingStarted) {
            dispatch(ExpiredEventCleanupTask(this, environment, session, date, state))
        }

        val sources = sourceManager.getSourcesByName().entries.toList()
        val bridges = bridges()
        // The stop block is queued before the start block, and callbackExecutor runs one block at
        // a time, so a transition that both stops and starts recording finishes every stop
        // callback first.
        if (changes.recordingStopped) {
            callbackExecutor.execute {
                runBlocking {
                    sources.forEach { SourceStopRecordingTask(it)() }
                    bridges.forEach { BridgeStopRecordingTask(it)() }
                }
            }
        }
        // Start callbacks precede session init in one queued block. With recording and session
        // both started, each source gets start and then session, as the tests expect.
        if (changes.recordingStarted || changes.sessionStarted) {
            callbackExecutor.execute {
                runBlocking {
                    if (changes.recordingStarted) {
                        sources.forEach { it.value.onStartRecording(state.recordingOptions) }
                        bridges.forEach { it.onStartRecording(state.recordingOptions) }
                    }
                    if (changes.sessionStarted || changes.recordingExtended) {
                        sources.forEach { SourceSessionInitTask(it, session, date)() }
                        bridges.forEach { BridgeSessionInitTask(it, session, date)() }
                    }
                }
            }
        }
    }

    /**
     * These take an instance so other code can reach the private store, provider and queue; the
     * tests read the store through eventStore.
     */
    companion object {
        internal fun eventStore(api: HeapApiImpl) = api.sessionStore

        internal fun sessionProvider(api: HeapApiImpl) = api.sessionProvider

        internal fun taskQueue(api: HeapApiImpl) = api.taskQueue
    }
}
