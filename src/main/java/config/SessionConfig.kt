package config

/**
 * sessionTimeout is in milliseconds.
 */
data class SessionConfig(val sessionTimeout: Long)
