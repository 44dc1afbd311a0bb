/*
 * A suspending wrapper that tells the source held in one map entry to stop recording.
 */
package app.heap.changes

import io.heap.core.api.plugin.contract.Source

internal class SourceStopRecordingTask(private val entry: Map.Entry<String, Source>) {
  suspend operator fun invoke() {
    entry.value.onStopRecording()
  }
}
