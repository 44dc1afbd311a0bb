/*
 * Writes each given key and value as a property for the environment and user of the session state
 * held at construction.
 */
package app.heap.changes

import session.SessionState

class EnvironmentPropertyWriter internal constructor(
        private val properties: Map<String, String>,
        private val heapApi: HeapApiImpl,
        private val sessionState: SessionState) : () -> Unit {

    override fun invoke() {
        // An empty map writes nothing.
        properties.forEach { (key, value) ->
            heapApi.eventWriter.writeProperty(
                    sessionState.environment.envId,
                    sessionState.environment.userId,
                    key,
                    value)
        }
    }
}
