/*
 * Runs the alert service under Robolectric against a MockWebServer that answers the catch-up
 * endpoint and the SSE stream, then reads the posted alerts back through the shadow
 * NotificationManager. The service field starts it on that server before each test, and tearDown
 * destroys it before the server shuts down. The first test checks request order, the bearer header
 * and that the same event served again after a reconnect raises no second alert. The second moves
 * the service between servers and checks that a delayed event from the abandoned stream never
 * shows.
 */
package com.daltenor.aimon

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The background stream: catch-up, then the SSE channel, whose agent events become alerts. */
@RunWith(RobolectricTestRunner::class)
class AimonSseServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * The stream body holds one agent_notification event with seq 5, then a keep-alive comment and
     * a data line that is not JSON, which must not raise an alert. Catch-up reports latestSeq 4
     * with no events, so the only alert comes from the stream.
     */
    private val service = run {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/api/mobile/notifications") -> MockResponse().setBody("""{"latestSeq":4,"events":[]}""")
                request.path!!.startsWith("/sse") -> MockResponse().setBody(
                    "event: agent_notification\n" +
                        """data: {"seq":5,"event":"agent_question","conversationId":"c9","source":"claude","title":"Fix build","snippet":"Which branch?","stepIndex":7}""" +
                        "\n\n: keep-alive\ndata: not json\n\n"
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The server must be started before server.url() is read for the intent.
        server.start()
        // Without this grant, alerts would not be posted on API levels that require
        // POST_NOTIFICATIONS, and titles() would stay empty.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The trailing "/" of server.url("/") is trimmed so the service's paths are appended to a
        // bare base.
        val intent = Intent(app, AimonSseService::class.java)
            .putExtra(AimonSseService.EXTRA_BASE_URL, server.url("/").toString().trimEnd('/'))
            .putExtra(AimonSseService.EXTRA_TOKEN, "tok")
        // The service starts with startId 1; the second test restarts it with startId 2 through
        // the same controller.
        Robolectric.buildService(AimonSseService::class.java, intent).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        service.destroy()
        server.shutdown()
    }

    /**
     * Every posted notification's title, in posting order; a notification with no title maps to
     * null.
     */
    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun anAgentQuestionOnTheStreamRaisesOneAlert() {
        // The expected title is the upper-cased source, the event name and the event's title.
        val alert = "[CLAUDE] Agent Question • Fix build"
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s, because the stream is read off the test thread.
        while (alert !in titles() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(1, titles().count { it == alert })

        // takeRequest returns requests in arrival order, so catch-up from seq 0 comes before the
        // stream is opened.
        assertEquals("/api/mobile/notifications?since=0", server.takeRequest().path)
        val stream = server.takeRequest()
        assertEquals("/sse?profile=mobile", stream.path)
        assertEquals("Bearer tok", stream.getHeader("Authorization"))
        // The stream reconnects after 3 s, catching up from the streamed event's seq; the same
        // step's question is not raised twice.
        assertEquals("/api/mobile/notifications?since=5", server.takeRequest().path)
        // This is the reopened stream, which serves the seq 5 event again.
        server.takeRequest()
        // The wait gives the replayed event time to be handled before the count is checked.
        Thread.sleep(200)
        assertEquals(1, titles().count { it == alert })
    }

    @Test
    fun aNewServerEndsTheOldStreamWhileItWaitsForData() {
        // The stream body is held back for 2 s, so the old stream is still waiting for data when
        // the service is moved.
        val other = MockWebServer()
        other.dispatcher = object : Dispatcher() {
            // This event carries its type inside the JSON rather than on an "event:" line.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/sse")) MockResponse().setBodyDelay(2, TimeUnit.SECONDS).setBody(
                    """data: {"type":"agent_notification","event":"agent_question","conversationId":"c8","source":"claude","title":"Stale","stepIndex":1}""" + "\n\n"
                ) else MockResponse().setResponseCode(404)
        }
        other.start()
        // Restarts the same service instance with a new base URL, as a user changing the server
        // would.
        fun restartOn(url: String) = service.withIntent(Intent(app, AimonSseService::class.java)
            .putExtra(AimonSseService.EXTRA_BASE_URL, url.trimEnd('/')).putExtra(AimonSseService.EXTRA_TOKEN, "tok")).startCommand(0, 2)
        try {
            restartOn(other.url("/").toString())
            // This is the catch-up request, which gets a 404 from this server.
            other.takeRequest()
            assertEquals("/sse?profile=mobile", other.takeRequest().path)
            // The stream waits for data when the user moves the service back to the first server.
            restartOn(server.url("/").toString())
            // Three seconds outlasts the 2 s body delay, so the stale event would have arrived by
            // now had the old stream still been read.
            Thread.sleep(3_000)
            assertEquals(0, titles().count { it == "[CLAUDE] Agent Question • Stale" })
        } finally {
            // The second server is shut down even when an assertion fails.
            other.shutdown()
        }
    }
}
