/*
 * Keeps one live session state and changes it only through dispatchStateMutation, which runs a
 * mutator on that state, then caches and saves the resulting environment whenever its ID is
 * non-empty and it differs from the cached copy. Each public operation returns a StateTransition
 * that pairs a copy of the new state with the StateChanges flags the mutator raised. The companion
 * helpers all edit the state through applyUpdate, so the environment and the last pageview are
 * rebuilt together. A session stays live while its expiration time is at or after the call's
 * timestamp, and each extension moves that time to the timestamp plus sessionTimeout.
 */
package session

import com.google.protobuf.Timestamp
import runtime.FeatureFlags
import gn.ContextInfo
import services.StateStoreService
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import `in`.RandomIdGenerator
import util.timestampFrom
import util.toPageviewUrl
import util.toProtoValues
import config.SessionConfig
import logging.Logger
import java.net.URI
import java.util.Date

/**
 * Applies state mutations to the current session state and caches and
 * persists every environment that changed.
 */
class SessionManager(
    private val stateStoreService: StateStoreService,
    private val infoBuilder: ContextInfo
) {
    /**
     * The one mutable state that every mutator lambda receives and edits in place; callers only
     * ever get copies of it.
     */
    private val currentEnvironmentState = SessionState.empty()
    /**
     * Holds, per environment ID, the environment last saved by dispatchStateMutation, which
     * compares against it to skip unchanged saves. loadEnvironmentState reads it before the store.
     */
    private val environmentCache = mutableMapOf<String, EnvironmentState>()

    /**
     * Either attaches the identity to the current user or, if a different identity was already
     * set, rebuilds the environment under a new user and session.
     */
    fun setIdentity(identity: String, timestamp: Date): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(identity.isEmpty()) {
                Logger.info("Invalid identity string. SDK will not set identity.")
                return@dispatchStateMutation changes
            }

            // An empty state means startRecording has not loaded an environment, so there is
            // nothing to attach the identity to.
            if(state == SessionState.empty()) {
                Logger.info("No current environment loaded. SDK will not set identity.")
                return@dispatchStateMutation changes
            }
            // Repeating the current identity returns empty changes and does not extend the session
            // either.
            if(state.environment.identity == identity) {
                return@dispatchStateMutation changes
            }

            if(state.environment.hasIdentity() && state.environment.identity.isNotEmpty()) {
                // Identity is changed after being set, so start a new user and a new session
                val environmentId = state.environment.envId
                val eventProperties = state.environment.propertiesMap.toMap()
                val appInfo = state.environment.lastObservedVersion

                // clearPending runs before the environment is rebuilt, while the old environment
                // is still in place.
                state.clearPending()

                // The rebuilt environment keeps only the environment ID, app info and, unless
                // clearEventPropertiesOnNewUser holds, the event properties. The old session and identity
                // do not carry over.
                val updatedEnvironment = EnvironmentState.newBuilder()
                updatedEnvironment.setEnvId(environmentId)
                updatedEnvironment.setLastObservedVersion(appInfo)
                // For example, with properties {plan: pro} and the option false, the new user
                // keeps {plan: pro}; with it true the map starts empty.
                if (!state.recordingOptions.clearEventPropertiesOnNewUser) {
                    updatedEnvironment.putAllProperties(eventProperties)
                }

                state.environment = updatedEnvironment.build()
                // startNewUser sets the new identity before startNewSession, so the new session
                // starts under it.
                startNewUser(state, changes, identity)
                startNewSession(state, changes, timestamp, infoBuilder, false)
            } else {
                // No prior identity: the same user ID gains the identity, and the session is
                // extended, or replaced if it has already expired.
                setUserIdentity(state, changes, identity)
                refreshSessionState(state, changes, timestamp, true, false)
            }
            changes

        }

    /**
     * Follows the same rebuild as the identity-change branch of setIdentity, but the new user gets
     * no identity.
     */
    fun resetIdentity(timestamp: Date): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()
            if (state == SessionState.empty()) {
                Logger.info("No current environment loaded. SDK will not reset identity.")
                return@dispatchStateMutation changes
            }
            // Without hasIdentity() and a non-empty identity there is nothing to reset, and empty changes
            // are returned.
            if (state.environment.hasIdentity() && state.environment.identity.isNotEmpty()) {
                val environmentId = state.environment.envId
                val eventProperties = state.environment.propertiesMap.toMap()
                val appInfo = state.environment.lastObservedVersion

                state.clearPending()

                val updatedEnvironment = EnvironmentState.newBuilder()
                updatedEnvironment.setEnvId(environmentId)
                updatedEnvironment.setLastObservedVersion(appInfo)
                if(!state.recordingOptions.clearEventPropertiesOnNewUser) {
                    updatedEnvironment.putAllProperties(eventProperties)
                }

                state.environment = updatedEnvironment.build()
                // Passing null makes startNewUser stop after clearing the identity, so the new
                // user stays anonymous.
                startNewUser(state, changes, null)
                startNewSession(state, changes, timestamp, infoBuilder, false)
            }
            changes
        }

    fun addEventProperties(sanitizedProperties: Map<String, String>): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(state == SessionState.empty()) {
                Logger.info("No current environment loaded. SDK will not add event properties.")
                return@dispatchStateMutation changes
            }

            // putAllProperties overwrites values for keys that already exist and keeps all other
            // keys.
            applyUpdate(state) { environmentBuilder, _,  ->
                environmentBuilder.putAllProperties(sanitizedProperties)
            }

            changes
        }

    fun clearEventProperties(): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(state == SessionState.empty()) {
                Logger.info("No current environment loaded. SDK will not clear event properties.")
                return@dispatchStateMutation changes
            }

            applyUpdate(state) { environmentBuilder, _,  ->
                environmentBuilder.clearProperties()
            }

            changes
        }

    fun removeEventProperty(name: String): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(state == SessionState.empty()) {
                Logger.info("No current environment loaded. SDK will not remove event property: $name.")
                return@dispatchStateMutation changes
            }

            // Removing a name that is not present leaves the map as it was, so the environment
            // compares equal and no save follows.
            applyUpdate(state) { environmentBuilder, _,  ->
                environmentBuilder.removeProperties(name)
            }

            changes
        }

    /**
     * Switches recording to an environment and options, then picks one of three outcomes: resume
     * the stored session, start a new one, or install placeholder session values.
     */
    fun startRecording(
        environmentId: String,
        sanitizedOptions: Options,
        timestamp: Date
    ): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if (environmentId.isEmpty()) {
                Logger.info("Empty environment ID. Recording will not proceed.")
                return@dispatchStateMutation changes
            }
            // A call that repeats both the environment ID and the options changes nothing and
            // raises no recordingStarted flag.
            if (environmentId == state.environment.envId && sanitizedOptions == state.recordingOptions) {
                Logger.info("startRecording called with same environment ID and options. Ignoring duplicate start call.")
                return@dispatchStateMutation changes
            }
            // These values are read before clearRecording so they can be carried into the reloaded
            // environment or tested afterwards.
            val oldEnvironmentId = state.environment.envId
            val oldUserId = state.environment.userId
            val oldIdentity = if(state.environment.hasIdentity()){state.environment.identity}else{null}
            val oldLastPageview = state.lastPageview
            state.clearRecording()

            state.recordingOptions = sanitizedOptions
            // An environment is taken from the cache, then from the store. If neither has it, the
            // builder holds only the ID, so the user ID, session and expiration are unset.
            val updatedEnvironment = ( loadEnvironmentState(environmentId)?.toBuilder()
                ?: EnvironmentState.newBuilder().setEnvId(environmentId)
            )
            // Restarting with the same environment ID carries the previous user ID and identity
            // into the reloaded environment.
            if(environmentId == oldEnvironmentId) {
                updatedEnvironment.setUserId(oldUserId)
                if (oldIdentity != null) updatedEnvironment.setIdentity(oldIdentity)
            }

            state.environment = updatedEnvironment.build()

            // A new or cleared environment gets a fresh anonymous user before any session is
            // started.
            if(!state.environment.hasUserId()){
                startNewUser(state, changes, null)
            }

            // This uses the same boundary as refreshSessionState: an expiration equal to the timestamp
            // still counts as live.
            if(sanitizedOptions.resumePreviousSession && state.environment.sessionExpirationTime >= timestamp.time) {
                // The resumed session's unattributed pageview becomes the last pageview again.
                applyUpdate(state) { _,  lastPageviewInfoBuilder,  ->
                    // Same session is still valid: restore its last pageview
                    lastPageviewInfoBuilder.clear().mergeFrom(state.environment.unattributedPageview)
                }
                if(sanitizedOptions.startSessionImmediately) {
                    extendSession(state, timestamp, changes, infoBuilder, null)
                }
                // recordingExtended is raised on resume even when startSessionImmediately is false
                // and the expiration is left untouched.
                changes.recordingExtended = true
            }else if(sanitizedOptions.startSessionImmediately ||
                (FeatureFlags.startSessionAfterPageview  && oldLastPageview.hasTime())){
                // Same session is not valid, so a new one is started
                startNewSession(state, changes, timestamp, infoBuilder, false)
            }else{
                // Same session is not valid and no new one is started
                clearSessionState(state)
            }

            Logger.info("Recording started with environment ID: $environmentId.")
            Logger.info("Recording started with options: $sanitizedOptions.")
            changes.recordingStarted = true

            changes
        }

    /**
     * The environment is removed while state.environment still refers to it, because
     * clearRecording comes after.
     */
    fun stopRecording(clearEnvironment: Boolean): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()
            if (clearEnvironment) {
                removeEnvironment(state.environment.envId)
            }
            state.clearRecording()
            changes.recordingStopped = true

            changes
        }

    /**
     * The session is refreshed with extension on and the pageview flag off, and then the new
     * pageview replaces the last pageview.
     */
    fun trackPageview(
        pageviewSourceProperties: Map<String, String>,
        pageviewProperties: Map<String, String>,
        pageTitle: String?,
        pageReferrer: String?,
        uri: URI?,
        sourceLibraryName: String,
        timestamp: Date
    ): StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(state == SessionState.empty()) {
                Logger.info("Heap.trackPageview was called before Heap.startRecording and will not " +
                        "be recorded. It is possible that the $sourceLibraryName library " +
                        "was not properly configured.")
                return@dispatchStateMutation changes
            }

            refreshSessionState(state, changes, timestamp, true, false)

            applyPageviewInfo(
                state,
                changes,
                pageviewSourceProperties,
                pageviewProperties,
                pageTitle,
                pageReferrer,
                uri,
                timestamp
            )

            changes
        }

    /**
     * With extendActive false, a live session is left alone and only an expired one is replaced.
     * keepPageview is passed as the pageview flag of any new session.
     */
    fun startSession(
        extendActive: Boolean,
        timestamp: Date,
        keepPageview: Boolean = false
    ) : StateTransition =
        dispatchStateMutation { state ->
            val changes = StateChanges()

            if(state == SessionState.empty()) {
                Logger.warn("No current environment loaded. New session will not be created.")
                return@dispatchStateMutation changes
            }

            refreshSessionState(state, changes, timestamp, extendActive, keepPageview)
            changes
        }


    /**
     * A copy, so callers cannot edit the live state that the mutators share.
     */
    fun getCurrentState(): SessionState {
        return currentEnvironmentState.copy()
    }

    /**
     * Drops the environment from both the cache and the store, so a later load cannot find it in
     * either.
     */
    fun removeEnvironment(environmentId: String) {
        environmentCache.remove(environmentId)
        stateStoreService.removeEnvironment(environmentId)
    }

    private fun loadEnvironmentState(environmentId: String): EnvironmentState? {
        return environmentCache[environmentId]
            ?: stateStoreService.loadEnvironment(environmentId)
    }

    /**
     * For example, with an expiration of 5000, a timestamp of 5001 starts a new session, while
     * 5000 only extends it, and only when extendSession is true.
     */
    private fun refreshSessionState(state: SessionState, changes: StateChanges, timestamp: Date, extendSession: Boolean, includePageview: Boolean) {
    val environmentSessionExpired =
        state.environment.sessionExpirationTime < timestamp.time

    if (environmentSessionExpired) {
        startNewSession(state, changes, timestamp, infoBuilder, includePageview)
    } else if(extendSession) {
        extendSession(state, timestamp, changes, infoBuilder, null)
    }
}

    /**
     * Order matters: the mutator edits the live state first, then the copy taken afterwards is
     * what gets compared, cached, saved and returned.
     */
    fun dispatchStateMutation(stateMutator: (SessionState) -> StateChanges): StateTransition {
        val changes = stateMutator(currentEnvironmentState)
        val newState = currentEnvironmentState.copy()

        // An environment with an empty ID is never cached or saved. An environment equal to the
        // cached one is not saved again, so a no-op mutation writes nothing.
        val stateChanged = (
                newState.environment.envId.isNotEmpty() &&
                environmentCache[newState.environment.envId] != newState.environment
                )

        if (stateChanged) {
            environmentCache[newState.environment.envId] = newState.environment
            stateStoreService.save(newState.environment)
        }

        return StateTransition(
            currentState = newState,
            changes = changes
        )
    }

    companion object {
        /**
         * Read through sessionTimeout; it can be assigned only from inside this class.
         */
        var sessionConfig: SessionConfig? = null
            private set

        /**
         * With an expiration of 0, any later timestamp counts as expired, so the next refresh
         * starts a real session.
         */
        private fun clearSessionState(state: SessionState) {
            applyUpdate(state) { environmentBuilder, _ ->

                val sessionBuilder = SessionInfo.newBuilder()
                // Placeholder values with epoch timestamps and an expiration of 0 stand in for a session when
                // recording starts without one.
                sessionBuilder.setId("Not a real session")
                sessionBuilder.setTime(Timestamp.newBuilder().timestampFrom(Date(0)))
                environmentBuilder.setActiveSession(sessionBuilder.build())

                val pageviewBuilder = PageviewInfo.newBuilder()
                pageviewBuilder.setId("Not a real unattributed pageview")
                pageviewBuilder.setTime(Timestamp.newBuilder().timestampFrom(Date(0)))
                environmentBuilder.setUnattributedPageview(pageviewBuilder.build())

                environmentBuilder.setSessionExpirationTime(0)
            }
        }

        /**
         * A null config, null timeout, zero or negative value falls back to 5 * 60 * 1000 = 300000
         * ms.
         */
        val sessionTimeout: Long
            get() = sessionConfig?.sessionTimeout?.takeIf { it > 0 } ?: (5 * 60 * 1000L)

        /**
         * Creates a session and an unattributed pageview with separate random IDs but the same
         * timestamp, makes that pageview the last pageview, and records the current app info.
         * extendSession then sets the expiration.
         */
        private fun startNewSession(state: SessionState,
                            changes: StateChanges,
                            timestamp: Date,
                            contextInfoBuilder: ContextInfo,
                            pageviewFlag: Boolean) {

            handleVersionChange(state, changes) {
                applyUpdate(state) { environmentBuilder, lastPageviewInfoBuilder  ->
                    val newPageviewInfo: PageviewInfo = PageviewInfo.newBuilder()
                        .setId(RandomIdGenerator.nextId())
                        .setTime(Timestamp.newBuilder().timestampFrom(timestamp))
                        .build()
                    val newSessionInfo = SessionInfo.newBuilder()
                        .setId(RandomIdGenerator.nextId())
                        .setTime(Timestamp.newBuilder().timestampFrom(timestamp))
                        .build()

                    environmentBuilder.setActiveSession(newSessionInfo)
                    environmentBuilder.setLastObservedVersion(contextInfoBuilder.getApplicationInfo())
                    environmentBuilder.setUnattributedPageview(newPageviewInfo)
                    lastPageviewInfoBuilder.clear().mergeFrom(newPageviewInfo)
                }
            }
            // This reads the session ID after applyUpdate has stored the new session.
            Logger.info("Started new session with ID: ${state.environment.activeSession.id}.")
            changes.sessionStarted = true
            changes.pageviewFlag = pageviewFlag
            // Called with a null latency, so the expiration becomes timestamp plus sessionTimeout
            // whenever that is later than the stored one.
            extendSession(state, timestamp, changes, contextInfoBuilder, null)
        }

        /**
         * Always gives the environment a new random user ID and clears any identity, then sets
         * userIdentity when it is non-null.
         */
        private fun startNewUser(state: SessionState, changes: StateChanges, userIdentity: String?) {
            applyUpdate(state) { environmentBuilder, _ ->
                val newUserId = RandomIdGenerator.nextId()
                environmentBuilder.setUserId(newUserId)
                environmentBuilder.clearIdentity()
            }
            changes.userStarted = true

            userIdentity?.let { setUserIdentity(state, changes, it) }
        }


        /**
         * Only the first wrapped action on a state, until versionChecked is reset, is checked for
         * an app-info change. Later actions just run.
         */
        private fun handleVersionChange(state: SessionState, changes: StateChanges, action: () -> Unit) {
            if (state.versionChecked) {
                action()
            } else {
                // This is null when hasLastObservedVersion() is false, so the first app info ever applied is reported
                // as a version change from null.
                val previousAppInfo =
                    if(state.environment.hasLastObservedVersion())
                        state.environment.lastObservedVersion
                    else
                        null

                action()

                // A change is flagged only when the action left a different lastObservedVersion.
                // For example, actions that do not touch the version never set versionChanged.
                if(state.environment.lastObservedVersion != previousAppInfo){
                    changes.versionChanged = true
                    changes.previousAppInfo = previousAppInfo
                    Logger.info("Version change detected from $previousAppInfo to" +
                            " ${state.environment.lastObservedVersion}.")
                }


                state.versionChecked = true
            }
        }

        /**
         * Moves the expiration later, never earlier, and records the current app info at the same
         * time.
         */
        private fun extendSession(state: SessionState,
                          timestamp: Date,
                          changes: StateChanges,
                          contextInfoBuilder: ContextInfo,
                          maxReportingLatency: Date?) {
            // An environment without an active session is left as is, with only a warning logged.
            if(!state.environment.hasActiveSession()) {
                Logger.warn("No active session found in environment. Session will not be extended.")
                return
            }
            val preliminarySessionExpiration = timestamp.time + sessionTimeout
            // With a latency given, the middle of three candidates is used. For example, at
            // timestamp 0 with a timeout of 300000, a latency of 600000 and eviction of 1800000,
            // the sorted list is [300000, 600000, 1800000] and 600000 is chosen.
            val sessionExpiration = if (maxReportingLatency != null) {
                // 30 minutes in milliseconds.
                val defaultEvictionMs = 30 * 60 * 1000
                listOf(preliminarySessionExpiration, maxReportingLatency.time, timestamp.time + defaultEvictionMs).sorted()[1]
            }else{
                (timestamp.time + sessionTimeout)
            }

            // This only ever moves the session expiration later. A call that would give an earlier
            // expiration changes nothing.
            if(state.environment.sessionExpirationTime < sessionExpiration) {
                // The version check wraps only a real extension, so a call that changes nothing
                // never marks the version as checked.
                handleVersionChange(state, changes) {
                    applyUpdate(state) { environmentBuilder, _ ->
                        Logger.info("Extended session with ID: ${state.environment.activeSession.id} to" +
                                " ${Date(sessionExpiration)}.")
                        environmentBuilder.setSessionExpirationTime(sessionExpiration)
                        environmentBuilder.setLastObservedVersion(contextInfoBuilder.getApplicationInfo())
                    }
                }
            }
        }

        /**
         * Builds from the current environment and last pageview, lets the lambda edit both
         * builders, then writes both back, even if the lambda changed only one.
         */
        private fun applyUpdate(state: SessionState,
                                environmentUpdate: (
                                    EnvironmentState.Builder,
                                        PageviewInfo.Builder
                                    ) -> Unit) {
            val environmentBuilder = state.environment.toBuilder()
            val pageviewBuilder = state.lastPageview.toBuilder()
            environmentUpdate(environmentBuilder, pageviewBuilder)
            state.environment = environmentBuilder.build()
            state.lastPageview = pageviewBuilder.build()
        }

        private fun setUserIdentity(state: SessionState, changes: StateChanges, identity: String) {
            // Identity is not set when the environment lacks a user ID, and identitySet stays false.
            if (!state.environment.hasUserId()) {
                Logger.warn("No active user ID found. Identity will not be set.")
                return
            }

            // The identity is set on the user ID already present, and identitySet tells callers it
            // succeeded.
            applyUpdate(state) { environmentBuilder, _, ->
                environmentBuilder.setIdentity(identity)
            }
            changes.identitySet = true
        }

        /**
         * Replaces the last pageview with one that has a fresh ID and timestamp; the session and
         * environment are left untouched.
         */
        private fun applyPageviewInfo(
            state: SessionState,
            changes: StateChanges,
            pageviewSourceProperties: Map<String, String>,
            pageviewProperties: Map<String, String>,
            pageTitle: String?,
            pageReferrer: String?,
            uri: URI?,
            timestamp: Date
        ) {

            applyUpdate(state) { _, lastPageviewInfoBuilder  ->
                lastPageviewInfoBuilder.clear()
                lastPageviewInfoBuilder.setId(RandomIdGenerator.nextId())
                lastPageviewInfoBuilder.setTime(Timestamp.newBuilder().timestampFrom(timestamp))

                pageTitle?.let { lastPageviewInfoBuilder.setTitle(it) }
                pageReferrer?.let { lastPageviewInfoBuilder.setReferrer(it) }
                uri?.let { lastPageviewInfoBuilder.setUrl(it.toPageviewUrl()) }

                // Both maps pass through toProtoValues before being merged into the cleared
                // builder, so only the keys given here remain.
                lastPageviewInfoBuilder.putAllSourceProperties(pageviewSourceProperties.toProtoValues())
                lastPageviewInfoBuilder.putAllProperties(pageviewProperties.toProtoValues())
            }

            changes.pageviewTracked = true
        }
    }
}
