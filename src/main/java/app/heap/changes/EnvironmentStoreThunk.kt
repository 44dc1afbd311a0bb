/*
 * Defers building an environment store; each call runs the builder's build again.
 */
package app.heap.changes

import environment.EnvironmentStore

class EnvironmentStoreThunk(private val storeBuilder: EnvironmentStore.Builder) : () -> EnvironmentStore {
    override fun invoke(): EnvironmentStore = storeBuilder.build()
}
