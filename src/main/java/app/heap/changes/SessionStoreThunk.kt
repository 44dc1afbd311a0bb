/*
 * Defers building a SessionStore; each invoke runs the stored builder's build.
 */
package app.heap.changes

import storage.SessionStore

internal class SessionStoreThunk(private val builder: SessionStore.Builder) : () -> SessionStore {
  override operator fun invoke() = builder.build()
}
