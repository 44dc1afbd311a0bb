/*
 * Runs the API end to end on a Robolectric application and prints both what a source sees and what
 * messages end up stored. A PrintingSource logs each callback, and an activity is driven through
 * its lifecycle before recording starts. Identity, event properties, a pageview and a custom event
 * are then sent. After settle(), each stored message is printed with its kind, session, pageview,
 * identity and merged properties.
 */
package example

import activity.ActivityInfo
import android.app.Activity
import app.heap.changes.HeapApiImpl
import app.heap.changes.messages
import app.heap.changes.settle
import io.heap.core.Options
import io.heap.core.api.plugin.contract.Source
import java.net.URI
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pageview.PageView

/**
 * The README's example: Robolectric plays the app and its device. Run: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    /**
     * Each callback only prints, so the output shows the order in which the API delivers them.
     */
    private class PrintingSource : Source {
        override val name = "printing"

        override suspend fun onStartRecording(options: Options) = println("source: start recording $options")
        override suspend fun onStopRecording() = println("source: stop recording")
        override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregroundEventsEnabled: Boolean) =
            println("source: session $sessionId started")
        override suspend fun onApplicationForegrounded(timestamp: Date) = println("source: app foregrounded")
        override suspend fun onApplicationBackgrounded(timestamp: Date) = println("source: app backgrounded")
        override suspend fun onActivityForegrounded(activityInfo: ActivityInfo, timestamp: Date) =
            println("source: activity ${activityInfo.name} foregrounded")
    }

    @Test
    fun run() {
        val api = HeapApiImpl(RuntimeEnvironment.getApplication())
        api.addSource(PrintingSource())
        // The source is already registered, and this activity goes from create to stop before
        // startRecording is called.
        Robolectric.buildActivity(Activity::class.java).create().start().resume().pause().stop()

        api.startRecording("example-env", Options(startSessionImmediately = true))
        api.identify("user@example.test")
        api.addEventProperties(mapOf("plan" to "free"))
        api.trackPageview(PageView("Home", URI("https://example.test/home")))
        api.track("signed_up", mapOf("method" to "email"))
        api.settle()

        api.messages().forEach { message ->
            val kind = if (message.hasEvent()) message.event.kindCase.name.lowercase() else "pageview"
            // Message-level properties are merged with the custom event's properties, and the
            // event's value wins on equal keys. For a message with no event, message.event is the
            // protobuf default instance, so it adds nothing.
            val properties = message.propertiesMap.mapValues { it.value.string } +
                message.event.custom.propertiesMap.mapValues { it.value.string }
            println("message: $kind session=${message.sessionInfo.id} pageview=${message.pageviewId} " +
                "identity=${message.identity} properties=$properties")
        }
    }
}
