/*
 * Drives SessionManager directly with explicit Dates offset from a fixed t0, so session timing
 * does not depend on the clock. Each test reads the resulting state through getCurrentState(), and
 * a StateChanges() built with no arguments stands for a call that changed nothing. The tests cover
 * repeated starts, resuming, the expiry boundary, extensions, identity changes and input that is
 * ignored.
 */
package session

import app.heap.changes.HeapApiImpl
import io.heap.core.Options
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val manager = HeapApiImpl(RuntimeEnvironment.getApplication()).sessionManager
    /**
     * A fixed base time; at(millis) offsets from it.
     */
    private val t0 = Date(1_700_000_000_000)
    private val startNow = Options(startSessionImmediately = true)

    private fun at(millis: Long) = Date(t0.time + millis)
    private fun environment() = manager.getCurrentState().environment

    @Test
    fun aRepeatedStartWithTheSameOptionsChangesNothing() {
        manager.startRecording("env", startNow, t0)
        val session = environment().activeSession.id

        // The same environment and options one second later return empty changes and keep the
        // session.
        assertEquals(StateChanges(), manager.startRecording("env", startNow, at(1000)).changes)
        assertEquals(session, environment().activeSession.id)
    }

    @Test
    fun startRecordingResumesALiveSessionOnlyWhenAsked() {
        manager.startRecording("env", startNow, t0)
        val session = environment().activeSession.id
        manager.stopRecording(false)

        // After a stop, resumePreviousSession at 1s picks up the same unexpired session and
        // reports recordingExtended.
        val resumed = manager.startRecording("env", Options(resumePreviousSession = true), at(1000))
        assertTrue(resumed.changes.recordingExtended)
        assertEquals(session, environment().activeSession.id)

        manager.stopRecording(false)
        // startSessionImmediately without resume begins a new session even though the old one has
        // not expired.
        manager.startRecording("env", startNow, at(2000))
        assertNotEquals(session, environment().activeSession.id)

        manager.stopRecording(false)
        // Default Options neither resume nor start a session, which leaves the placeholder id
        // checked below.
        manager.startRecording("env", Options(), at(3000))
        assertEquals("Not a real session", environment().activeSession.id)
    }

    @Test
    fun aSessionLivesUntilItsExpirationIncluded() {
        manager.startRecording("env", startNow, t0)
        val session = environment().activeSession.id
        val expiration = environment().sessionExpirationTime

        // At exactly the expiration millisecond the session still counts as live; one millisecond
        // later startSession(false, ...) opens a new one.
        manager.startSession(false, Date(expiration))
        assertEquals(session, environment().activeSession.id)

        manager.startSession(false, Date(expiration + 1))
        assertNotEquals(session, environment().activeSession.id)
    }

    @Test
    fun anExtensionOnlyMovesTheExpirationLater() {
        manager.startRecording("env", startNow, at(60_000))
        val expiration = environment().sessionExpirationTime

        // An extension at t0, 60s before the session began, must not pull the expiration back.
        manager.startSession(true, t0)
        assertEquals(expiration, environment().sessionExpirationTime)

        manager.startSession(true, at(120_000))
        // At 120s the extension sets the expiration to that time plus sessionTimeout.
        assertEquals(at(120_000).time + SessionManager.sessionTimeout, environment().sessionExpirationTime)
    }

    @Test
    fun aNewUserKeepsTheEventPropertiesUnlessTheOptionsClearThem() {
        manager.startRecording("env", startNow, t0)
        manager.addEventProperties(mapOf("a" to "1"))
        manager.setIdentity("alice", t0)
        // With default options, switching from alice to bob keeps the event properties.
        manager.setIdentity("bob", t0)
        assertEquals(mapOf("a" to "1"), environment().propertiesMap)

        manager.startRecording("env", startNow.copy(clearEventPropertiesOnNewUser = true), t0)
        // The restart only changes the options to clear on a new user, and resetIdentity then
        // empties the properties.
        manager.resetIdentity(t0)
        assertTrue(environment().propertiesMap.isEmpty())
    }

    @Test
    fun callsWithoutAnEnvironmentOrIdentityChangeNothing() {
        // An empty environment id is ignored, and without recording setIdentity changes nothing.
        assertEquals(StateChanges(), manager.startRecording("", startNow, t0).changes)
        assertEquals(StateChanges(), manager.setIdentity("alice", t0).changes)

        manager.startRecording("env", startNow, t0)
        assertEquals(StateChanges(), manager.setIdentity("", t0).changes)
        // No identity has been set yet, so resetting it changes nothing either.
        assertEquals(StateChanges(), manager.resetIdentity(t0).changes)
    }
}
