package app.heap.changes

import settings.SessionState

internal class SessionRefreshTask(private val heapApi: HeapApiImpl, private val sessionState: SessionState) : () -> Unit {
  /**
   * The session id is read from the config at invoke time, not at construction.
   */
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).refresh(sessionState.config().sessionId())
}
