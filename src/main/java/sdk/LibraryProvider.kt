package sdk

import io.heap.core.common.proto.CommonProtos.LibraryInfo

/**
 * Handed in by a source that tracks pageviews; its info goes on their messages.
 */
interface LibraryProvider {
    fun libraryInfo(): LibraryInfo?
}
