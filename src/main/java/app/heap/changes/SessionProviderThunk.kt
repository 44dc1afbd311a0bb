/*
 * Defers building a SessionProvider; each invoke runs the stored builder's build.
 */
package app.heap.changes

import storage.SessionProvider

internal class SessionProviderThunk(private val builder: SessionProvider.Builder) :
  () -> SessionProvider {
  override operator fun invoke() = builder.build()
}
