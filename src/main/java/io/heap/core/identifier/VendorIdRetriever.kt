package io.heap.core.identifier

import android.content.Context

/**
 * Handed in by the app through ServiceLoader (META-INF/services).
 */
interface VendorIdRetriever {
    fun getVendorId(context: Context): String?
}
