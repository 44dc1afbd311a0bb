package session

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * The loaded environment, the last pageview and the options that recording started with. It equals
 * empty() while no environment is loaded.
 */
data class SessionState(
    var environment: EnvironmentState,
    var lastPageview: PageviewInfo,
    var recordingOptions: Options,
    var versionChecked: Boolean
) {
    /**
     * Drops the last user's pageview.
     */
    fun clearPending() {
        lastPageview = PageviewInfo.getDefaultInstance()
    }

    /**
     * Resets everything to the empty state.
     */
    fun clearRecording() {
        empty().let {
            environment = it.environment
            lastPageview = it.lastPageview
            recordingOptions = it.recordingOptions
            versionChecked = it.versionChecked
        }
    }

    companion object {
        fun empty() = SessionState(
            EnvironmentState.getDefaultInstance(),
            PageviewInfo.getDefaultInstance(),
            Options(),
            false
        )
    }
}
