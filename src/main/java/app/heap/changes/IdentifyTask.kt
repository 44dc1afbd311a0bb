/*
 * When run, asks the heap API's session provider to identify the environment state's user. It
 * forwards the state's environment id, user id and identity.
 */
package app.heap.changes

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import session.StateChanges

internal class IdentifyTask(
  private val heapApi: HeapApiImpl,
  private val state: EnvironmentState,
  private val date: Date,
  private val stateChanges: StateChanges
) : () -> Unit {
  /**
   * An empty identity is sent as null.
   */
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).identify(state.envId, state.userId, if (state.identity.length > 0) { state.identity } else { null })
}
