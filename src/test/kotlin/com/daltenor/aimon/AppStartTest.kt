/*
 * Drives MainActivity under Robolectric through each way the app can start: a plain launch with
 * stored credentials, a pair link, a legacy connect link, a notification's intent, a recorded
 * crash and the biometric lock. Each test may first seed preferences, through connected() or a raw
 * preference write, and then builds the activity with launch(). It moves on by waiting for
 * on-screen text with waitFor and by tapping text with tap. It then checks what the FakeBridge
 * recorded: REST requests on its server, WebSocket upgrade requests in upgrades and app frames in
 * received. tearDown takes the activity down before it shuts the bridge.
 */
package com.daltenor.aimon

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository
import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.concurrent.TimeUnit

/** The app's start: MainActivity and AimonNavigation as the system and the user reach them. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A compose rule with no activity of its own: the activity comes from
     * Robolectric.buildActivity in launch, and the rule only finds, waits on and clicks its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Answers the pair endpoint with a fixed token, "paired-token", and any other REST path with
     * 404; it is started as the test instance is built, so every test gets its own server and
     * port.
     */
    private val bridge = FakeBridge { request ->
        if (request.path == "/api/mobile/pair") MockResponse().setBody("""{"token":"paired-token"}""")
        else MockResponse().setResponseCode(404)
    }.start()
    /**
     * Set only by launch, so it stays null in a test that never launches; that is why tearDown
     * uses safe calls.
     */
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // Walks the lifecycle back down in the order pause, stop, destroy, the reverse of what
        // setup() drove it through.
        activity?.pause()?.stop()?.destroy()
        bridge.shutdown()
    }

    /**
     * The permission is granted before setup() runs create, start and resume, so the activity
     * already holds it when it starts.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * An ACTION_VIEW intent with the link as its data, aimed explicitly at MainActivity, as the
     * system delivers a tapped link.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, MainActivity::class.java)

    /**
     * Stores the bridge's url with token "t0k", so the next launch starts already connected; every
     * test that calls it does so before launch.
     */
    private fun connected() = UserPreferencesRepository(app).saveCredentials(Credentials(url = bridge.url, token = "t0k"))

    /**
     * Matches on substrings and polls for up to 10 s, so a text inside a longer title or message
     * also counts as shown.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [done], running the main looper (where the view models' coroutines resume) meanwhile. */
    private fun settle(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }

    /**
     * Takes the last of the matching nodes, such as a dialog's button drawn over the screen behind
     * it, instead of failing when a text occurs more than once.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    @Test
    fun startsOnQuotasAndTheBarReachesEveryTab() {
        connected()
        launch()
        waitFor("Usage & Quotas")
        // The Quotas tab is index 1 in currentTab.
        assertEquals(1, AimonAppPreferences.currentTab)
        // Each pair is a bar icon and a text that its tab shows. The list ends on Quotas, so the
        // tap of ⚙ after the loop starts from a known tab.
        for ((icon, shown) in listOf("✦" to "Telemetry", "↻" to "Workspace", "⚙" to "Notifications", "⌘" to "Ask Google Antigravity", "◴" to "Usage & Quotas")) {
            tap(icon)
            waitFor(shown)
        }
        tap("⚙")
        // ⚙ must record tab 4. settle keeps idling the main looper while it polls, because the
        // preference changes only after queued work there runs.
        settle { AimonAppPreferences.currentTab == 4 }
    }

    @Test
    fun aPairLinkPairsWithTheServerAndStoresItsToken() {
        // No credentials are stored beforehand, so the pair request is the only source of a token;
        // the link carries the bridge's port and a secret.
        launch(link("aimon://pair?host=127.0.0.1&port=${bridge.server.port}&secret=s3cret"))
        waitFor("Pair with Server")
        tap("Pair")
        waitFor("Usage & Quotas")
        // The first request the server recorded is the pair call, and its JSON body carries the
        // secret taken from the link.
        assertTrue(bridge.server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"secret\":\"s3cret\""))
        val prefs = app.getSharedPreferences(AimonViewModel.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("paired-token", prefs.getString(AimonViewModel.KEY_MOBILE_TOKEN, null))
        // The token from the pair response is the one the WebSocket upgrade then presents as a
        // Bearer header.
        assertEquals("Bearer paired-token", bridge.upgrades.poll(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    }

    @Test
    fun aLegacyConnectLinkWarnsThenConnects() {
        // The bridge url is encoded because its ':' and '/' would otherwise break the link's query
        // string.
        launch(link("antimatter://connect?url=${Uri.encode(bridge.url)}&token=link-token"))
        waitFor("Connect via Link")
        rule.onNodeWithText("WARNING: You are using the legacy insecure connection method", substring = true).assertExists()
        tap("Connect")
        waitFor("Usage & Quotas")
        assertEquals("Bearer link-token", bridge.upgrades.poll(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        // Connecting through the link also stores the link's url as the saved credentials.
        assertEquals(bridge.url, UserPreferencesRepository(app).credentialsFlow.value.url)
    }

    @Test
    fun aNotificationOpensItsConversationUnlessItIsAlreadyOnScreen() {
        connected()
        launch()
        waitFor("Usage & Quotas")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alerts = AimonNotificationManager(app)
        // Posted while the Quotas tab is shown, so exactly one notification exists; single() below
        // fails on any other count.
        alerts.notifyAgentSessionEvent("agent_question", "c42", source = "claude", title = "Fix build", stepIndex = 1)
        // savedIntent is the intent wrapped in the notification's PendingIntent. newIntent
        // delivers it to the running activity, as a tap on the notification would.
        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        activity!!.newIntent(intent)
        waitFor("Ask Google Antigravity")
        // Opening the conversation subscribes to it over the socket: the test waits for a received
        // frame of that type for "c42".
        settle { bridge.received.any { it.get("type").asString == "subscribe_conversation" && it.get("conversationId").asString == "c42" } }
        // Tab 0 is the conversation screen, and "c42" must be the active conversation on it.
        settle { AimonAppPreferences.activeConversationId == "c42" && AimonAppPreferences.currentTab == 0 }

        // The same conversation on screen: no system notification; another one still gets its own.
        alerts.notifyAgentSessionEvent("prompt_answered", "c42", source = "claude", stepIndex = 2)
        // Still one: no new notification is posted for the conversation on screen.
        assertEquals(1, notifications.allNotifications.size)
        alerts.notifyAgentSessionEvent("prompt_answered", "c7", source = "claude", stepIndex = 2)
        // A different conversation, "c7", adds a second notification.
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun aRecordedCrashIsOfferedOnceAndDismissClearsIt() {
        // Hands the exception to the current default uncaught-exception handler before launch, as
        // an uncaught crash would; the test then expects the start to offer it as a recorded
        // crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom in parser"))
        connected()
        launch()
        waitFor("Crash Detected")
        rule.onNodeWithText("IllegalStateException: boom in parser", substring = true).assertExists()
        tap("Dismiss")
        // Waits until no node reads "Crash Detected"; only then is the log checked as cleared.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Crash Detected").fetchSemanticsNodes().isEmpty() }
        assertFalse(LocalCrashHandler.hasUnsentLogs(app))
    }

    @Test
    fun theBiometricLockHoldsTheAppUntilTheUserAuthenticates() {
        // Turns the lock on directly in the preferences before launch, so the app starts locked.
        app.getSharedPreferences("aimon_prefs", Context.MODE_PRIVATE).edit().putBoolean("biometric_lock_enabled", true).commit()
        connected()
        launch()
        waitFor("Aimon is locked")
        // Ends the prompt with an error result, using the code and message the test passes; the
        // lock screen must stay after it.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        rule.waitForIdle()
        rule.onNodeWithText("Aimon is locked").assertExists()
        // Unlock opens a new prompt, and only a successful result for that prompt lets the Quotas
        // screen through.
        tap("Unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Usage & Quotas")
    }
}
