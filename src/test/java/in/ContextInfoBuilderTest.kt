/*
 * Tests the library, application and device info that HeapApiImpl and ContextInfoBuilder report
 * under Robolectric. Three retriever classes return fixed advertiser and vendor IDs, and the first
 * test expects the advertiser ID from TestAdvertiserId and an empty vendor ID. The other tests
 * check that the device type follows the screen-width qualifier and the ARC system feature.
 */
package `in`

import android.content.Context
import app.heap.changes.HeapApiImpl
import app.heap.changes.settle
import io.heap.core.common.proto.CommonProtos.DeviceInfo.DeviceType
import io.heap.core.identifier.AdvertiserIdRetriever
import io.heap.core.identifier.VendorIdRetriever
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class TestAdvertiserId : AdvertiserIdRetriever {
    /**
     * Builds the ID from the package name, so a match proves both that this retriever was used and
     * which context it got.
     */
    override fun getAdvertiserId(context: Context) = "advertiser-${context.packageName}"
}

class FirstVendorId : VendorIdRetriever {
    override fun getVendorId(context: Context) = "first"
}

class SecondVendorId : VendorIdRetriever {
    override fun getVendorId(context: Context) = "second"
}

@RunWith(RobolectricTestRunner::class)
class ContextInfoBuilderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun deviceType() = ContextInfoBuilder(app).getDeviceInfo().type

    @Test
    fun messagesCarryLibraryApplicationAndDeviceInfo() {
        val api = HeapApiImpl(app)
        // Lets any work the constructor queued finish before contextInfo is read.
        api.settle()
        val info = api.contextInfo

        assertEquals("android_core", info.getLibraryInfo().name)
        assertEquals(app.packageName, info.getApplicationInfo().packageName)
        with(info.getDeviceInfo()) {
            assertEquals(DeviceType.DEVICE_TYPE_MOBILE, type)
            // One advertiser ID provider is used; of two vendor ID providers, neither is.
            assertEquals("advertiser-${app.packageName}", advertiserId)
            assertEquals("", vendorId)
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun theDeviceTypeComesFromTheQualifiedResource() {
        assertEquals(DeviceType.DEVICE_TYPE_TABLET, deviceType())
    }

    @Test
    fun anArcDeviceIsADesktop() {
        // Reporting the org.chromium.arc feature makes the builder classify the device as desktop
        // even though no width qualifier is set.
        shadowOf(app.packageManager).setSystemFeature("org.chromium.arc", true)
        assertEquals(DeviceType.DEVICE_TYPE_DESKTOP, deviceType())
    }
}
