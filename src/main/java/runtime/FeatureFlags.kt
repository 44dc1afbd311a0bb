package runtime

object FeatureFlags {
    /**
     * Sources and bridges get a foreground callback when they are added outside a session, and
     * onSessionStart tells them this flag.
     */
    @Volatile
    var foregroundEvents = true

    /**
     * startRecording starts a new session when the state it replaces had a pageview, even without
     * startSessionImmediately.
     */
    @Volatile
    var startSessionAfterPageview = false

    fun foregroundEventsEnabled() = foregroundEvents
}
