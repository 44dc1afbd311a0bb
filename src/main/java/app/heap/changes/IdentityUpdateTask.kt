/*
 * Forwards the environment state's current identity to the session provider's identity update for
 * that environment and user.
 */
package app.heap.changes

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

internal class IdentityUpdateTask(private val heapApi: HeapApiImpl, private val state: EnvironmentState) : () -> Unit {
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).updateIdentity(state.envId, state.userId, state.identity)
}
