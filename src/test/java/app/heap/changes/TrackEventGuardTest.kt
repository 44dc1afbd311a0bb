/*
 * Checks that a TrackEventGuard, invoked with a name, the API and a time, returns null before
 * recording starts and otherwise accepts only names of 1 to 1024 characters.
 */
package app.heap.changes

import java.util.Date
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackEventGuardTest {
    private val api = HeapApiImpl(RuntimeEnvironment.getApplication())

    @Test
    fun namesMustHoldOneTo1024UnitsAndAnEnvironmentMustBeLoaded() {
        // No environment has been loaded yet, so even a valid name is rejected.
        assertNull(TrackEventGuard("event", api, Date())())

        api.startRecording("env")
        assertNull(TrackEventGuard("", api, Date())())
        assertNotNull(TrackEventGuard("x".repeat(1024), api, Date())())
        // 1024 is the longest accepted name, so 1025 is just past the limit.
        assertNull(TrackEventGuard("x".repeat(1025), api, Date())())
    }
}
