/*
 * registerCallback with a 20 ms timeout delivers nothing at once. After 300 ms it has delivered
 * exactly one result, a failure.
 */
package app.bridge

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeoutRegistryTest {
    @Test
    fun aCallbackGetsOneFailureAfterItsTimeout() {
        val results = CopyOnWriteArrayList<Result<Any?>>()
        TimeoutRegistry().registerCallback(20) { results += it }
        assertTrue(results.isEmpty())

        Thread.sleep(300)
        assertEquals(1, results.size)
        assertTrue(results.single().isFailure)
    }
}
