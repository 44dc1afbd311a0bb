package session

import io.heap.core.common.proto.CommonProtos.ApplicationInfo

/**
 * What one state mutation did; the caller runs the tasks that these flags call for.
 */
data class StateChanges(
    var recordingStarted: Boolean = false,
    /** Recording started and resumed the saved session. */
    var recordingExtended: Boolean = false,
    var recordingStopped: Boolean = false,
    var sessionStarted: Boolean = false,
    var pageviewFlag: Boolean = false,
    var userStarted: Boolean = false,
    var pageviewTracked: Boolean = false,
    var identitySet: Boolean = false,
    var versionChanged: Boolean = false,
    var previousAppInfo: ApplicationInfo? = null
)
