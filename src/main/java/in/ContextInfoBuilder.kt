/*
 * Builds protobuf descriptions of the library, the application and the device for the ContextInfo
 * interface, creating each message on its first request and returning the cached copy afterwards.
 * Advertiser and vendor IDs each come from at most one provider found through ServiceLoader. The
 * fetch methods store these IDs in fields that getDeviceInfo reads only while building its
 * message, so the fetches must run before the first getDeviceInfo call for the IDs to appear. The
 * nested factory hands out one shared instance, so all callers share the same caches.
 */
package `in`

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import gn.ContextInfo
import io.heap.core.R
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.identifier.AdvertiserIdRetriever
import io.heap.core.identifier.VendorIdRetriever
import java.util.NoSuchElementException
import java.util.ServiceLoader
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import logging.Logger

internal class ContextInfoBuilder(private val context: Context) : ContextInfo {
    /**
     * Each cache starts null, is filled by its getter on the first call and is not cleared
     * afterwards, so later changes to the app, SIM or IDs do not reach a message already built.
     */
    private var libraryInfo: CommonProtos.LibraryInfo? = null
    private var applicationInfo: CommonProtos.ApplicationInfo? = null
    private var deviceInfo: CommonProtos.DeviceInfo? = null

    private var advertiserId: String? = null
    private var vendorId: String? = null

    /**
     * Read once at construction; when either system feature is present, deviceType reports desktop
     * whatever the string resource says.
     */
    private val isArc = context.packageManager.run {
        hasSystemFeature("org.chromium.arc") || hasSystemFeature("org.chromium.arc.device_management")
    }

    /**
     * Recomputed on each access by matching the device_type string resource exactly; for example
     * "tablet" gives DEVICE_TYPE_TABLET, and any unlisted text such as "phone" gives
     * DEVICE_TYPE_UNKNOWN_UNSPECIFIED.
     */
    private val deviceType: CommonProtos.DeviceInfo.DeviceType
        get() = when {
            isArc -> DeviceInfo.DeviceType.DEVICE_TYPE_DESKTOP
            else -> when (context.getString(R.string.device_type)) {
                "mobile" -> DeviceInfo.DeviceType.DEVICE_TYPE_MOBILE
                "tablet" -> DeviceInfo.DeviceType.DEVICE_TYPE_TABLET
                "tv" -> DeviceInfo.DeviceType.DEVICE_TYPE_TV
                "watch" -> DeviceInfo.DeviceType.DEVICE_TYPE_WATCH
                "automotive" -> DeviceInfo.DeviceType.DEVICE_TYPE_AUTOMOTIVE
                else -> DeviceInfo.DeviceType.DEVICE_TYPE_UNKNOWN_UNSPECIFIED
            }
        }

    override fun getLibraryInfo(): CommonProtos.LibraryInfo {
        if (libraryInfo == null) {
            // The platform text joins the OS release, as in "Android 14"; getDeviceInfo copies
            // this same text, so both messages agree.
            libraryInfo = CommonProtos.LibraryInfo.newBuilder()
                .setName("android_core")
                .setPlatform("Android ${Build.VERSION.RELEASE}")
                .setVersion("0.7.6")
                .build()
        }

        return libraryInfo!!
    }

    override fun getApplicationInfo(): CommonProtos.ApplicationInfo {
        if (applicationInfo == null) {
            val app = context.applicationInfo
            val appName = context.packageManager.getApplicationLabel(app)
            // Falls back to "unknown" both when the package lookup throws and when the package has
            // no versionName.
            val appVersion = try {
                val pInfo = context.packageManager.getPackageInfo(app.packageName, 0)
                pInfo.versionName ?: "unknown"
            } catch (e: PackageManager.NameNotFoundException) {
                "unknown"
            }

            applicationInfo = CommonProtos.ApplicationInfo.newBuilder()
                .setName(appName.toString())
                .setPackageName(app.packageName)
                .setVersionName(appVersion)
                .build()
        }

        return applicationInfo!!
    }

    override fun getDeviceInfo(): DeviceInfo {
        if (deviceInfo == null) {
            // The safe cast leaves telephonyManager null when the service is unavailable, and then
            // no carrier is set.
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The network operator name is used only when the SIM operator name is null.
            val carrierName =
                telephonyManager?.simOperatorName ?: telephonyManager?.networkOperatorName

            DeviceInfo.newBuilder().apply {
                // Calling getLibraryInfo here also builds and caches the library message if it
                // does not exist yet.
                setPlatform(getLibraryInfo().getPlatform())
                Build.MODEL?.let(this::setModel)
                carrierName?.let(this::setCarrier)
                // The IDs are read only at this moment; a fetch that runs after deviceInfo is
                // cached does not change it.
                this@ContextInfoBuilder.advertiserId?.let { setAdvertiserId(it) }
                this@ContextInfoBuilder.vendorId?.let { setVendorId(it) }
                setType(deviceType)
            }.build().let {
                deviceInfo = it
            }
        }

        return deviceInfo!!
    }

    /**
     * The lookup runs inside runBlocking under a 10 000 ms withTimeout, so the calling thread
     * waits for it.
     */
    override fun fetchAdvertiserId(): Unit = runBlocking {
        withTimeout(10000L) {
            val loader: ServiceLoader<AdvertiserIdRetriever> =
                ServiceLoader.load(AdvertiserIdRetriever::class.java)

            // count() walks every provider; with two or more, no provider is chosen and the ID is
            // cleared, so two bundled providers leave advertiserId null.
            if (loader.count() > 1) {
                advertiserId = null
                Logger.info("More than one Heap advertiser ID provider was found. Advertiser ID will not be captured. Make sure that only one Heap advertiser ID provider is included in your project.")
                Logger.debug {
                    "The following Heap advertiser ID providers were found: ${loader.joinToString { it::class.java.name }}"
                }
                return@withTimeout
            }

            // With no provider, first() throws NoSuchElementException, which becomes null; with
            // exactly one, that provider's result is stored.
            advertiserId = try {
                val provider = loader.first()
                if (provider != null) {
                    Logger.info("Heap advertiser ID provider found. Attempting to retrieve advertiser ID from ${provider::class.java.name}.")
                }
                provider?.getAdvertiserId(context)
            } catch (e: NoSuchElementException) {
                Logger.info("No Heap advertiser ID provider found. Advertiser ID will not be captured.")
                null
            }
        }
    }

    /**
     * Follows the same steps as fetchAdvertiserId, using VendorIdRetriever providers and the
     * vendorId field.
     */
    override fun fetchVendorId(): Unit = runBlocking {
        withTimeout(10000L) {
            val loader: ServiceLoader<VendorIdRetriever> =
                ServiceLoader.load(VendorIdRetriever::class.java)

            if (loader.count() > 1) {
                vendorId = null
                Logger.info("More than one Heap vendor ID provider was found. Vendor ID will not be captured. Make sure that only one Heap vendor ID provider is included in your project.")
                Logger.debug {
                    "The following Heap vendor ID providers were found: ${loader.joinToString { it::class.java.name }}"
                }
                return@withTimeout
            }

            vendorId = try {
                val provider = loader.first()
                if (provider != null) {
                    Logger.info("Heap vendor ID provider found. Attempting to retrieve vendor ID from ${provider::class.java.name}.")
                }
                provider?.getVendorId(context)
            } catch (e: NoSuchElementException) {
                Logger.info("No Heap vendor ID provider found. Vendor ID will not be captured.")
                null
            }
        }
    }

    /**
     * Because the builder sits behind lazy, the first create() call constructs it and every later
     * call returns that same instance with its caches.
     */
    class ContextInfoBuilderFactory(private val context: Context) : ContextInfo.ContextInfoFactory {
        private val lazyContextInfo: Lazy<ContextInfoBuilder> = lazy { ContextInfoBuilder(context) }

        override fun create(): ContextInfo = contextInfo

        private val contextInfo: ContextInfoBuilder
            get() = lazyContextInfo.value
    }
}
