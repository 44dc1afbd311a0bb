package gn

import io.heap.core.common.proto.CommonProtos

/**
 * The library, application and device that messages are sent from.
 */
interface ContextInfo {
    fun getLibraryInfo(): CommonProtos.LibraryInfo

    fun getApplicationInfo(): CommonProtos.ApplicationInfo

    fun getDeviceInfo(): CommonProtos.DeviceInfo

    fun fetchAdvertiserId()

    fun fetchVendorId()

    interface ContextInfoFactory {
        fun create(): ContextInfo
    }
}
