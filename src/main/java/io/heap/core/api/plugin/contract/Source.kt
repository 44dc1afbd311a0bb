package io.heap.core.api.plugin.contract

/**
 * A runtime bridge registered under a name; one source of a name is registered at a time.
 */
interface Source : RuntimeBridge {
    val name: String
}
