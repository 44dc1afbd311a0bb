/*
 * A suspending wrapper that forwards a stop-recording notice to one runtime bridge.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.RuntimeBridge

internal class BridgeStopRecordingTask(private val bridge: RuntimeBridge) {
  suspend operator fun invoke() = bridge.onStopRecording()
}
