/*
 * Defers building a Bridge; each invoke runs the stored builder's build.
 */
package app.heap.changes

import bridge.Bridge

internal class BridgeFactoryThunk(private val builder: Bridge.Builder) : () -> Bridge {
  override operator fun invoke() = builder.build()
}
