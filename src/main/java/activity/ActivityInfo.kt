package activity

/**
 * A resumed activity, by its class name.
 */
data class ActivityInfo(val name: String)
