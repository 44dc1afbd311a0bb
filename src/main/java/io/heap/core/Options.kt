package io.heap.core

/**
 * The options that recording starts with. Two starts with equal options and the same environment
 * are one start.
 */
data class Options(
    /** A new user, after identify with another identity or resetIdentity, starts without the
     * event properties. */
    val clearEventPropertiesOnNewUser: Boolean = false,
    /** startRecording keeps the saved session while it has not expired. */
    val resumePreviousSession: Boolean = false,
    /** startRecording starts a session at once, rather than with the first event. */
    val startSessionImmediately: Boolean = false,
    /** Days that a sent event is kept before it is deleted. */
    val retentionDays: Int = 7
)
