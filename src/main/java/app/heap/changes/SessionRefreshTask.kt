package app.heap.changes

import session.SessionState

internal class SessionRefreshTask(private val heapApi: HeapApiImpl, private val sessionState: SessionState) : () -> Unit {
  /**
   * The session id is read from the session state at invoke time, not at construction.
   */
  override operator fun invoke() = HeapApiImpl.sessionProvider(heapApi).refresh(sessionState.environment.activeSession.id)
}
