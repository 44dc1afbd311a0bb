/*
 * Defers building a SourceProvider; each invoke runs the stored builder's build.
 */
package app.heap.changes

import storage.SourceProvider

internal class SourceProviderThunk(private val builder: SourceProvider.Builder) : () -> SourceProvider {
  override operator fun invoke() = builder.build()
}
