package runtime

import activity.ActivityInfo

/**
 * The activity that is resumed now, set by the lifecycle callbacks.
 */
object ActivityTracker {
    @Volatile
    var resumedActivity: ActivityInfo? = null

    fun currentActivity(): ActivityInfo? = resumedActivity
}
