/*
 * Robolectric tests drive HeapApiImpl only through its public calls, with timestamps fixed
 * relative to t0. They then check the session state, the stored messages, the store's identities
 * and user properties, and the call logs of RecordingSource instances. Each test gets a fresh
 * instance on the shared application, and tests call settle() before asserting on dispatched work.
 */
package app.heap.changes

import android.app.Activity
import android.app.Application
import io.heap.core.Options
import io.heap.core.common.proto.TrackProtos
import java.net.URI
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pageview.PageView
import pageview.PageviewReferrer
import session.SessionState

@RunWith(RobolectricTestRunner::class)
class HeapApiImplTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val api = HeapApiImpl(app)
    private val t0 = Date(1_700_000_000_000)
    /**
     * With these options a session starts at once, so sessionId() is set right after
     * startRecording.
     */
    private val startNow = Options(startSessionImmediately = true)

    /**
     * Minutes after t0, in milliseconds: at(15) is t0 plus 900000.
     */
    private fun at(minutes: Long) = Date(t0.time + minutes * 60_000)
    private fun state() = api.sessionManager.getCurrentState()
    private fun sessionId() = state().environment.activeSession.id
    private fun customEvents() = api.messages().filter { it.event.hasCustom() }

    @Test
    fun startRecordingStartsASessionAndTellsSources() {
        val source = RecordingSource()
        api.addSource(source)
        api.startRecording("env", startNow, t0)
        api.settle()

        assertEquals("env", state().environment.envId)
        // A source added before the start gets onStartRecording and then the session init, in
        // runTasks order.
        assertEquals(listOf("start", "session ${sessionId()}"), source.calls)
        assertTrue(api.messages().single().event.hasVersionChange())
    }

    @Test
    fun stopRecordingClearsTheStateAndStopsSources() {
        val source = RecordingSource()
        api.startRecording("env", startNow, t0)
        // The source is added after the start, so the stop is its last call.
        api.addSource(source)
        api.stopRecording(deleteUser = true)
        api.settle()

        assertEquals(SessionState.empty(), state())
        assertEquals("stop", source.calls.last())
    }

    @Test
    fun identifyKeepsTheUserFirstThenStartsANewOneAndResetClearsIt() {
        api.startRecording("env", startNow, t0)
        val firstUser = state().environment.userId
        val firstSession = sessionId()

        api.identify("alice", at(1))
        // Identifying the anonymous user keeps its user and session; a second, different identity
        // starts a new user and a new session.
        assertEquals(firstUser to firstSession, state().environment.userId to sessionId())

        api.identify("bob", at(2))
        val bob = state().environment
        assertNotEquals(firstUser, bob.userId)
        assertNotEquals(firstSession, bob.activeSession.id)

        api.resetIdentity(at(3))
        api.settle()
        val store = HeapApiImpl.eventStore(api)
        assertEquals("alice", store.identity("env", firstUser))
        assertEquals("bob", store.identity("env", bob.userId))
        assertFalse(state().environment.hasIdentity())
        assertEquals("", store.identity("env", state().environment.userId))
    }

    @Test
    fun addUserPropertiesWritesTheSanitizedProperties() {
        api.startRecording("env", startNow, t0)
        // The list value is dropped and the integer 3 is stored as the string "3".
        api.addUserProperties(mapOf("plan" to "pro", "seats" to 3, "bad" to listOf(1)))
        api.settle()

        val store = HeapApiImpl.eventStore(api)
        assertEquals(mapOf("plan" to "pro", "seats" to "3"), store.userProperties("env", state().environment.userId))
    }

    @Test
    fun eventPropertiesRideOnLaterMessages() {
        api.startRecording("env", startNow, t0)
        api.addEventProperties(mapOf("a" to 1, "b" to true, "c" to "x"))
        // c is removed before the first track, so the first event carries a and b, with 1 as the
        // string "1"; clearing leaves the second event with none.
        api.removeEventProperty("c")
        api.track("first", timestamp = at(1))
        api.clearEventProperties()
        api.track("second", timestamp = at(2))
        api.settle()

        val (first, second) = customEvents()
        assertEquals(setOf("a", "b"), first.propertiesMap.keys)
        assertEquals("1", first.propertiesMap.getValue("a").string)
        assertTrue(second.propertiesMap.isEmpty())
    }

    @Test
    fun trackStoresACustomEventUnderTheSessionAndRejectsAnEmptyName() {
        // Without startSessionImmediately the session comes from the track call, and the
        // empty-named track stores nothing.
        api.startRecording("env", Options(), t0)
        api.track("", timestamp = at(1))
        api.track("clicked", mapOf("button" to "ok"), at(1))
        api.settle()

        val event = customEvents().single()
        assertEquals("clicked", event.event.custom.name)
        assertEquals("ok", event.event.custom.propertiesMap.getValue("button").string)
        assertEquals(sessionId(), event.sessionInfo.id)
        assertEquals(state().environment.userId, event.userId)
    }

    @Test
    fun trackPageviewStoresItsMessageAndLaterEventsGoUnderIt() {
        api.startRecording("env", startNow, t0)
        // The pageview message has no event kind. Its URL keeps the path /home without the query,
        // and the later custom event shares its pageview ID.
        api.trackPageview(PageView("Home", URI("https://example.test/home?q=1")), PageviewReferrer("https://ref.test"), timestamp = at(1))
        api.track("clicked", timestamp = at(2))
        api.settle()

        val pageview = api.messages().single { it.kindCase == TrackProtos.Message.KindCase.EMPTY }
        assertEquals("Home", pageview.pageviewInfo.title)
        assertEquals("/home", pageview.pageviewInfo.url.path)
        assertEquals("https://ref.test", pageview.pageviewInfo.referrer)
        assertEquals(pageview.pageviewId, customEvents().single().pageviewId)
    }

    @Test
    fun aCallAfterTheTimeoutStartsANewSessionAndOneWithinExtendsIt() {
        api.startRecording("env", startNow, t0)
        val first = sessionId()

        api.track("within", timestamp = at(4))
        assertEquals(first, sessionId())
        // Activity at minute 4 moves the expiry to minute 9, five minutes on. Minute 15 is past
        // that, so the next track starts a new session.
        assertEquals(at(9).time, state().environment.sessionExpirationTime)

        api.track("after", timestamp = at(15))
        assertNotEquals(first, sessionId())
    }

    @Test
    fun lifecycleReachesSourcesAndBridges() {
        val source = RecordingSource()
        val bridge = RecordingSource("bridge")
        api.addSource(source)
        api.addRuntimeBridge(bridge)
        // setup creates, starts and resumes the activity, which is then paused and stopped. The
        // first start gives foreground, the resume gives the activity by class name and the last
        // stop gives background, all without recording.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        api.settle()

        val expected = listOf("foreground", "activity android.app.Activity", "background")
        assertEquals(expected, source.calls)
        assertEquals(expected, bridge.calls)
    }

    @Test
    fun aNewInstanceFindsTheSavedEnvironment() {
        api.startRecording("env", startNow, t0)
        api.identify("alice", at(1))
        val saved = state().environment

        // A second instance on the same application reads the environment file the first one
        // saved. Resuming at minute 2 keeps the user, the identity and the session.
        val next = HeapApiImpl(app)
        next.startRecording("env", Options(resumePreviousSession = true), at(2))
        val loaded = next.sessionManager.getCurrentState().environment

        assertEquals(saved.userId, loaded.userId)
        assertEquals("alice", loaded.identity)
        assertEquals(saved.activeSession.id, loaded.activeSession.id)
    }

    @Test
    fun expiredEventsAreDeletedAfterTheRetentionPeriod() {
        api.startRecording("env", startNow, t0)
        api.track("old", timestamp = at(1))
        api.track("kept", timestamp = at(3))
        api.stopRecording()
        // One retention day is 1440 minutes. Restarting at minute 1442 leaves the event at minute
        // 1 outside that span and the one at minute 3 inside it, so the restart's cleanup deletes
        // only the old one.
        api.startRecording("env", Options(retentionDays = 1), at(60 * 24 + 2))
        api.settle()

        assertEquals(listOf("kept"), api.messages().map { it.event.custom.name })
    }
}
