/*
 * Pairs a session state with the flags its mutation set.
 */
package session

data class StateTransition(val currentState: SessionState, val changes: StateChanges)
