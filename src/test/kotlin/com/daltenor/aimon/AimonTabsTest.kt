/*
 * Starts the full MainActivity against a fake aimon server and drives the Quotas, Telemetry and
 * Settings tabs through Compose test rules. The fake records every call in `calls` and keeps two
 * gateway flags and the database size as mutable server state. POSTs to /api/config and
 * /api/telemetry/prune change that state, so later GETs show what the app saved. Tests find UI by
 * text, wait for calls that come after a given index, and read the stored preferences back. The
 * tall 4000dp screen in @Config is there so rows far down the settings list are laid out and can
 * be found.
 */
package com.daltenor.aimon

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The Quotas, Telemetry and Settings tabs of the running app against a fake aimon server. The
 * gateway URL is saved with a trailing "/", as a user may type it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class AimonTabsTest {
    /**
     * One HTTP request as the fake saw it; the body is read once, when the request arrives.
     */
    private class Call(val method: String, val path: String, val body: String)

    /**
     * The fake adds entries on its own thread while the test reads them, so a copy-on-write list
     * is used.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    // Server-side config, changed by PATCH/POST /api/config and by prune.
    @Volatile private var allowCli = true
    @Volatile private var strict = true
    /**
     * 12_582_912 bytes is 12 × 1,048,576, which the app shows as 12.00 MB.
     */
    @Volatile private var dbBytes = 12_582_912L

    /**
     * The route is chosen by path and, for /api/config, by method; any other path gets a 404.
     */
    private val bridge = FakeBridge { req ->
        val call = Call(req.method!!, req.path!!, req.body.readUtf8())
        calls.add(call)
        when {
            call.path == "/api/status" -> json(STATUS)
            call.path == "/api/monitors" -> json(monitors())
            call.path == "/api/telemetry/overview" -> json(OVERVIEW)
            // The same values are served both nested in snake_case and flat in camelCase, and they
            // are read from the mutable fields on every request.
            call.path == "/api/config" && call.method == "GET" -> json(
                """{"config":{"gateway":{"allow_cli_new_session_spawn":$allowCli,"strict_presence_fd_check":$strict}},
                "storage_stats":{"database_size_bytes":$dbBytes,"wal_size_bytes":0},"stale_presence_locks_count":3,
                "allowCliNewSessionSpawn":$allowCli,"strictPresenceFdCheck":$strict,"dbSizeBytes":$dbBytes,"staleLocksCount":3}"""
            )
            // Every /api/config request other than GET is treated as a save. Only the gateway keys
            // present in the body are applied, so a save that sends one key leaves the other flag
            // alone.
            call.path == "/api/config" -> {
                val gw = JsonParser.parseString(call.body).asJsonObject.getAsJsonObject("gateway")
                gw.get("allow_cli_new_session_spawn")?.let { allowCli = it.asBoolean }
                gw.get("strict_presence_fd_check")?.let { strict = it.asBoolean }
                json("{}")
            }
            // 1_572_864 bytes is 1.5 MiB. After one prune the size is 11,010,048 bytes, shown as
            // 10.50 MB.
            call.path == "/api/telemetry/prune" -> { dbBytes -= 1_572_864; json("""{"reclaimed_bytes":1572864}""") }
            else -> MockResponse().setResponseCode(404)
        }
    }.start().also { fake ->
        val app = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so both URLs are stored before the rule starts the
        // activity.
        app.getSharedPreferences("antimatter_prefs", Context.MODE_PRIVATE).edit().putString("gateway_url", fake.url + "/").commit()
        // The update manifest URL points at the fake, whose 404 still lets the test see the
        // request.
        app.getSharedPreferences("aimon_prefs", Context.MODE_PRIVATE).edit()
            .putString("update_manifest_url", fake.url + "/update/version.json").commit()
    }

    /**
     * The activity is started for each test after the fields above have set up the fake and the
     * preferences.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = bridge.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Waits up to 10 s for at least one node with exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only calls at index `after` or later count, so a matching call made before the action under
     * test cannot satisfy the wait. waitForIdle on each poll lets recomposition and pending work
     * run.
     */
    private fun waitForCall(method: String, path: String, after: Int = 0): Call {
        rule.waitUntil(10_000) { rule.waitForIdle(); calls.drop(after).any { it.method == method && it.path == path } }
        return calls.drop(after).first { it.method == method && it.path == path }
    }

    private fun prefs() = rule.activity.getSharedPreferences("aimon_prefs", Context.MODE_PRIVATE)

    /** The switch on the row whose title is [title]: the toggleable node level with it. */
    private fun switchOf(title: String): SemanticsNodeInteraction {
        // Rows are matched by vertical position: the title's center y is taken, then the
        // toggleable node whose center is closest to it.
        val y = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
        val id = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        // The node is matched by semantics id, so later assertions see the same switch after it
        // recomposes.
        return rule.onNode(SemanticsMatcher("switch of $title") { it.id == id })
    }

    @Test
    fun quotasTabShowsTheThreeCardsAndItsUpdateButtonChecks() {
        waitFor("Google Antigravity")
        // promptCredits.remaining wins over both available counts, the flowCredits number is the
        // available flow credits, and promptCredits.limit the monthly prompt limit.
        rule.onNodeWithText("1,234 / 567").assertExists()
        // 50k is promptCredits.limit (50000) and 150k is monthly_flow_credits (150000).
        rule.onNodeWithText("Mo: 50k / 150k").assertExists()
        rule.onNodeWithText("Google AI Pro").assertExists()
        rule.onNodeWithText("Gemini 5h").assertExists()
        // remaining_fraction 0.42 is shown as 42%.
        rule.onNodeWithText("42%").assertExists()
        rule.onNodeWithText("Cursor").assertExists()
        rule.onNodeWithText("120 / 500").assertExists()
        // 500 − 120 fast requests gives 380.
        rule.onNodeWithText("380 remaining").assertExists()
        // 7.5 USD and a 60 percent share, from the chat spend category.
        rule.onNodeWithText("$7.50 · 60%").assertExists()
        rule.onNodeWithText("Claude Code").assertExists()
        // The account tier "enterprise" is shown capitalized.
        rule.onNodeWithText("Enterprise").assertExists()
        rule.onNodeWithText("$0.75").assertExists()

        // Counting from here ignores the earlier loads of the tab.
        val before = calls.size
        rule.onNodeWithContentDescription("Check for Updates").performClick()
        waitForCall("GET", "/update/version.json", before)
    }

    @Test
    fun telemetryTabShowsMonitorsAndTheOverview() {
        // "✦" is the Telemetry tab's label.
        rule.onNodeWithText("✦").performClick()
        waitFor("Mesh Gateway")
        // The discovered meshmon entry overrides the stale status object's endpoint and last seen.
        rule.onNodeWithText("gw.local:4403").assertExists()
        rule.onNodeWithText("stale").assertDoesNotExist()
        // last_seen_epoch is 130 s before now, which is shown as whole minutes.
        rule.onNodeWithText("Last seen: 2m ago").assertExists()
        rule.onNodeWithText("7 / 9").assertExists()
        rule.onNodeWithText("↓ 94.5 / ↑ 12.0 Mbps").assertExists()
        rule.onNodeWithText("READY").assertExists()
        rule.onNodeWithText("Lab Printer").assertExists()
        rule.onNodeWithText("printer · 10.0.0.9").assertExists()
        // total_sessions 5 with active_sessions 2.
        rule.onNodeWithText("5 (2 active)").assertExists()
        // 40 turns plus 25 tool calls gives 65.
        rule.onNodeWithText("65").assertExists() // no total_events: turns + tool calls
        rule.onNodeWithText("Platforms: Android • Web").assertExists()
    }

    @Test
    fun eachSettingsToggleStoresItsPreference() {
        // "⚙" is the Settings tab's label.
        rule.onNodeWithText("⚙").performClick()
        waitFor("Sessions")
        // Each of these switches starts on. Reading the preference with a default of true means
        // the test only passes if false was actually stored.
        listOf(
            "Notifications On/Off" to "notifications_enabled",
            "Sound On/Off" to "sound_enabled",
            "Vibration On/Off" to "vibration_enabled",
            "Antigravity Sessions" to "antigravity_sessions_enabled",
            "Claude Sessions" to "claude_sessions_enabled",
            "Cursor Sessions" to "cursor_sessions_enabled",
            "Antigravity Alerts" to "antigravity_notifications_enabled",
            "Claude Alerts" to "claude_notifications_enabled",
            "Cursor Alerts" to "cursor_notifications_enabled",
            "Auto-Approve Mobile Tools" to "auto_approve_mobile_tools",
        ).forEach { (title, key) ->
            switchOf(title).assertIsOn().performClick()
            switchOf(title).assertIsOff()
            assertFalse(key, prefs().getBoolean(key, true))
        }
        // The app lock starts off; a default of false means true must have been stored.
        switchOf("Biometric App Lock On/Off").assertIsOff().performClick()
        switchOf("Biometric App Lock On/Off").assertIsOn()
        assertTrue(prefs().getBoolean("biometric_lock_enabled", false))

        // One press of "+" must reach 48 hours, and getInt's default of 0 shows the value was
        // written.
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("List sessions active in the last 48 h").assertExists()
        assertEquals(48, prefs().getInt("session_cutoff_hours", 0))

        // Matches the "Claude" choice that sits beside the "Antigravity" choice, so the provider
        // picker is clicked and not another node with the same text.
        rule.onNode(hasText("Claude") and hasAnySibling(hasText("Antigravity"))).performClick()
        rule.onNodeWithText("Claude Opus 4.7").performClick()
        assertEquals("claude", prefs().getString("default_provider", null))
        assertEquals("claude-opus-4-7", prefs().getString("default_claude_model_id", null))
    }

    @Test
    fun serverTogglesSaveTheirKeyAndReloadTheConfig() {
        rule.onNodeWithText("⚙").performClick()
        // The line appears only after the GET config has loaded, and 12.00 MB comes from dbBytes.
        waitFor("telemetry.db: 12.00 MB · Stale locks: 3")
        listOf(
            "Allow New CLI Session Spawn in Workspace" to "allow_cli_new_session_spawn",
            "Strict /proc/<pid>/fd Presence Lock Check" to "strict_presence_fd_check",
        ).forEach { (title, key) ->
            val before = calls.size
            // Both server flags start true on the fake.
            switchOf(title).assertIsOn().performClick()
            val save = waitForCall("POST", "/api/config", before)
            // The save sends only the toggled key, nested under "gateway".
            assertEquals("""{"gateway":{"$key":false}}""", save.body)
            // The reload must be a GET made after the save; indexOf gives the save's position in
            // the call list.
            waitForCall("GET", "/api/config", calls.indexOf(save))
            waitFor("Saved to aimon.cfg")
            // The buttons come back once the reload has landed (busy off).
            rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Prune Telemetry").assertIsEnabled() }.isSuccess }
            // The switch is now off because the reloaded config holds the false the fake stored.
            switchOf(title).assertIsOff()
        }
        // The gateway URL was saved with a trailing "/", and no request path may start with a
        // doubled slash.
        assertTrue(calls.none { it.path.startsWith("//") })
    }

    @Test
    fun prunePostsAndShowsTheReclaimedBytes() {
        rule.onNodeWithText("⚙").performClick()
        waitFor("telemetry.db: 12.00 MB · Stale locks: 3")
        rule.onNodeWithText("Prune Telemetry").performClick()
        val prune = JsonParser.parseString(waitForCall("POST", "/api/telemetry/prune").body).asJsonObject
        // The prune request must set all three flags: prune_telemetry, prune_stale_locks and
        // vacuum.
        assertTrue(prune.get("prune_telemetry").asBoolean && prune.get("prune_stale_locks").asBoolean && prune.get("vacuum").asBoolean)
        // The fake reports 1,572,864 reclaimed bytes, shown as 1.50 MB.
        waitFor("Pruned telemetry DB (reclaimed 1.50 MB)")
        // The reload after the prune shows the size reduced to 10.50 MB.
        waitFor("telemetry.db: 10.50 MB · Stale locks: 3")
    }

    @Test
    fun sendLogsSharesTheCrashLogAndClearRemovesIt() {
        // Waiting for the Quotas tab makes sure the activity has settled before the crash is
        // recorded.
        waitFor("Google Antigravity")
        val app = rule.activity.application
        // Recording a crash directly makes the Settings tab report an unsent log.
        LocalCrashHandler.record(app, Thread.currentThread(), IllegalStateException("boom"))
        rule.onNodeWithText("⚙").performClick()
        waitFor("Unsent crash log available")

        rule.onNodeWithText("Send Logs").performClick()
        // Send Logs starts a chooser whose wrapped intent is ACTION_SEND.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        rule.onNodeWithText("Clear").performClick()
        waitFor("No recent crash logs")
        // Clear removes the recorded log, and the Clear button is hidden once nothing is left.
        assertFalse(LocalCrashHandler.hasUnsentLogs(app))
        rule.onNodeWithText("Clear").assertDoesNotExist()
        rule.onNodeWithText("Send Logs").performClick()
        // With no log left, Send Logs shows a toast instead of opening a chooser.
        assertEquals("No crash logs recorded", ShadowToast.getTextOfLatestToast())
    }

    /**
     * last_seen_epoch is computed on every request, so "2m ago" holds whenever the test runs. The
     * meshmon object's endpoint "stale" and offline flag are what the discovered monitor entry
     * must override.
     */
    private fun monitors() = """{"monitors":[
        {"id":"mesh-1","name":"Mesh Gateway","subsystem":"meshmon","host":"gw.local","port":4403,"connected":true,
         "last_seen_epoch":${System.currentTimeMillis() / 1000 - 130}},
        {"id":"printer","name":"Lab Printer","type":"printer","host":"10.0.0.9","reachable":true,"online":false}],
        "meshmon":{"online":false,"endpoint":"stale","active_nodes":7,"total_nodes":9,"battery_avg":81},
        "netmon":{"online":true,"endpoint":"10.0.0.1:9100","wan_down_mbps":94.5,"wan_up_mbps":12.0,"active_sessions":31},
        "abc80":{"online":true,"endpoint":"abc80.local","display":"READY"}}"""

    private companion object {
        const val OVERVIEW = """{"total_sessions":5,"active_sessions":2,"total_turns":40,"total_tool_calls":25,"platforms":["Android","Web"]}"""
        /**
         * The raw status JSON the Quotas tab formats. Several fields here, such as the available
         * prompt and flow counts, are present only to check that the app does not show them.
         */
        const val STATUS = """{
            "antigravity":{"is_running":true,"plan_tier":"Google AI Pro","available_prompt_credits":10,
              "available_flow_credits":20,"monthly_flow_credits":150000,
              "promptCredits":{"used":100,"limit":50000,"remaining":1234,"available":9},"flowCredits":567,
              "quota_groups":[{"display_name":"Gemini Pro","buckets":[{"bucket_id":"g","display_name":"Gemini 5h",
                "remaining_fraction":0.42,"window":"five_hour","reset_time_remaining_seconds":9000}]}]},
            "cursor":{"is_authenticated":true,"plan_tier":"Pro","fast_requests_used":120,"fast_requests_limit":500,
              "total_spend_usd":12.5,"cycle_reset_iso":"2099-01-01",
              "spend_by_category":[{"category":"chat","spend_usd":7.5,"percentage":60}]},
            "claude":{"enabled":true,"accounts":[{"name":"dev@example.com","tier":"enterprise",
              "last_5h":{"total_tokens":1500,"est_cost_usd":0.75}}]}}"""
    }
}
