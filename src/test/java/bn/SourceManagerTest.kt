/*
 * Exercises source and runtime-bridge registration through HeapApiImpl by reading back the
 * callbacks each RecordingSource logged after settle(). The tests cover the order of callbacks on
 * add and remove, replacement by name and by the default flag, and which callbacks a source gets
 * depending on whether recording is on and the session is live. The last test checks that the
 * manager does not keep a dropped bridge alive.
 */
package bn

import app.heap.changes.HeapApiImpl
import app.heap.changes.RecordingSource
import app.heap.changes.settle
import io.heap.core.Options
import java.lang.ref.WeakReference
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceManagerTest {
    private val api = HeapApiImpl(RuntimeEnvironment.getApplication())

    /**
     * Reads the active session id so that the expected call lines can name it.
     */
    private fun session() = api.sessionManager.getCurrentState().environment.activeSession.id

    @Test
    fun sourcesAndBridgesGetTheirCallbacksWhenAddedAndRemoved() {
        api.startRecording("env", Options(startSessionImmediately = true))
        val source = RecordingSource()
        val bridge = RecordingSource("bridge")
        api.addSource(source)
        api.addRuntimeBridge(bridge)
        api.removeSource(source.name)
        api.removeRuntimeBridge(bridge)
        // Callbacks are delivered asynchronously, so the lists are only complete after settle().
        api.settle()

        // Adding while recording with a live session gives start then session, and removal gives
        // stop; bridges get the same sequence as sources.
        val expected = listOf("start", "session ${session()}", "stop")
        assertEquals(expected, source.calls)
        assertEquals(expected, bridge.calls)
        assertTrue(api.sourceManager.getSourcesByName().isEmpty())
    }

    @Test
    fun aDuplicateIsIgnoredAndAnotherSourceOfTheSameNameReplacesTheFirst() {
        api.startRecording("env", Options(startSessionImmediately = true))
        val first = RecordingSource()
        val second = RecordingSource()
        api.addSource(first, isDefault = true)
        // Adding the same instance again produces no second start, as first.calls shows.
        api.addSource(first, isDefault = true)
        // A different instance under the same name replaces first, which therefore receives stop.
        api.addSource(second)
        api.settle()

        assertEquals(listOf("start", "session ${session()}", "stop"), first.calls)
        assertEquals(listOf("start", "session ${session()}"), second.calls)
        assertSame(second, api.sourceManager.getSourcesByName()["recording"])
        // The default first was replaced by a non-default source of the same name, so no current
        // source remains.
        assertNull(api.sourceManager.getCurrentSource())
    }

    @Test
    fun aDefaultSourceReplacesTheDefault() {
        val first = RecordingSource("first")
        val second = RecordingSource("second")
        api.addSource(first, isDefault = true)
        // Recording has not started, yet the later default still becomes the current source.
        api.addSource(second, isDefault = true)

        assertSame(second, api.sourceManager.getCurrentSource())
    }

    @Test
    fun callbacksComeOnlyWhileRecordingAndAnExpiredSessionGetsAForeground() {
        val idle = RecordingSource("idle")
        api.addSource(idle)
        // Starting at time zero leaves the session already expired when late is added on the real
        // clock, so late gets foreground rather than session.
        api.startRecording("env", Options(startSessionImmediately = true), Date(0))
        val late = RecordingSource("late")
        api.addSource(late)
        api.settle()

        // idle was added before recording and got nothing then, only start and session once
        // recording began.
        assertEquals(listOf("start", "session ${session()}"), idle.calls)
        assertEquals(listOf("start", "foreground"), late.calls)
    }

    /**
     * Registering inside a helper leaves the test only a WeakReference, so no local variable holds
     * the bridge strongly.
     */
    private fun addDroppedBridge() = RecordingSource("dropped").also { api.addRuntimeBridge(it) }.let(::WeakReference)

    @Test
    fun aBridgeDroppedWithoutRemovalIsLetGo() {
        val bridge = addDroppedBridge()
        // System.gc() is only a request, so it is repeated up to 20 times until the reference
        // clears.
        repeat(20) { if (bridge.get() != null) System.gc() }

        assertNull(bridge.get())
    }
}
