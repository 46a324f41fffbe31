/*
 * Runs the chat UI inside the full activity and checks each feature by two things: the frames the
 * app sends to FakeBridge and what it then shows. The rule chain fixes the order. Seed starts the
 * bridge, hooks answer onto it and stores credentials before createAndroidComposeRule launches the
 * activity, so the app finds the bridge at startup. answer replies to each incoming frame, first
 * from a test's entry in replies, otherwise with the default history list. On subscribe it sends a
 * session_info frame plus whatever steps and sessions hold for that id. Tests fill those maps
 * before opening a screen, then use waitFor and sentFor to wait on the UI and on the frames the
 * app sent.
 */
package dev.fenvomex.antimatter.feature.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.daltenor.aimon.MainActivity
import com.google.gson.JsonObject
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat jobs, each through ChatScreen in the running app: the gateway URL is saved before the
 * activity starts, the chat tab ("⌘") is opened, and FakeBridge plays the bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * JUnit builds a new test instance per test method, so the bridge and the maps below start
     * empty each time.
     */
    private val bridge = FakeBridge()
    private val now = System.currentTimeMillis()
    /**
     * Five conversations serialised into the JSON array sent as history_list, all with the same
     * timestamp; their titles are what the tests click on.
     */
    private val history = listOf("c1" to "Fix the parser", "c2" to "Write docs", "c3" to "Pick a database",
        "c4" to "Rename main", "c5" to "Tail the logs")
        .joinToString(",", "[", "]") { (id, title) -> """{"id":"$id","title":"$title","timestamp":$now}""" }

    /** What the fake bridge replays per conversation on subscribe, and extra session_info fields. */
    private val steps = ConcurrentHashMap<String, String>()
    /**
     * Each value is a JSON fragment ending in a comma, spliced before the title field of
     * session_info, so an absent entry inserts nothing.
     */
    private val sessions = ConcurrentHashMap<String, String>()
    /** Answers a test adds, by frame type. */
    private val replies = ConcurrentHashMap<String, (JsonObject) -> Unit>()

    /**
     * Seed is the outer rule, so its before runs ahead of the activity launch and its after runs
     * once the activity rule has finished.
     */
    private val seed = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Granted before launch, so any check the app makes for the notification permission
            // passes.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // The handler is set before start, so no incoming frame arrives without one.
            bridge.onMessage = ::answer
            bridge.start()
            // Saved through the app's own repository so the activity reads this URL and token when
            // it starts.
            UserPreferencesRepository(app).saveCredentials(Credentials(url = bridge.url, token = "t0k"))
        }

        override fun after() = bridge.shutdown()
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * seed.before runs first and the activity launches inside it; teardown runs in reverse.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(seed).around(rule)

    /**
     * Dispatches on the frame's type; conversationId is null for frames that carry none, such as
     * request_history.
     */
    private fun answer(msg: JsonObject) {
        val type = msg.get("type").asString
        val cid = msg.get("conversationId")?.asString
        // A test's own handler replaces the defaults for that type, and the return skips the when.
        replies[type]?.let { return it(msg) }
        when (type) {
            "request_history" -> bridge.send("""{"type":"history_list","conversations":$history}""")
            "subscribe_conversation" -> {
                // With no sessions entry the elvis yields nothing and the object stays valid JSON;
                // with one, its fields go ahead of title.
                bridge.send("""{"type":"session_info","conversationId":"$cid",${sessions[cid] ?: ""}"title":"t"}""")
                // Throws if a subscribe frame has no conversationId; an id with no seeded steps
                // gets an empty array.
                bridge.send(stepsFrame(cid!!, steps[cid] ?: "[]"))
            }
        }
    }

    /**
     * Every steps frame built here reports the turn as finished: status DONE and generating false.
     */
    private fun stepsFrame(cid: String, steps: String) =
        """{"type":"steps","conversationId":"$cid","steps":$steps,"status":"DONE","generating":false}"""

    /**
     * extra is raw JSON appended inside the object, so it must start with a comma; displayText and
     * text carry the same value.
     */
    private fun step(i: Int, case: String, text: String, extra: String = "") =
        """{"stepIndex":$i,"stepCase":"$case","displayText":"$text","text":"$text"$extra}"""

    /**
     * With substring true the text may sit inside a longer node; otherwise the whole text must
     * match. The wait fails after ten seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first frame of [type] the app sent (for conversation [cid], when given), taken off the queue. */
    private fun sentFor(type: String, cid: String? = null): JsonObject {
        var frame: JsonObject? = null
        // waitForIdle runs the main looper, where the view model's coroutines send from.
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            // Takes the earliest matching frame; frames that do not match stay queued for later
            // calls.
            frame = bridge.received.firstOrNull {
                it.get("type").asString == type && (cid == null || it.get("conversationId")?.asString == cid)
            }
            frame != null
        }
        // Removing the match lets a later call for the same type reach the next frame instead of
        // this one.
        bridge.received.remove(frame)
        return frame!!
    }

    /**
     * Waits for the tab label, opens the chat tab, then waits for the first history title so the
     * history has loaded.
     */
    private fun openChat() {
        waitFor("⌘")
        rule.onNodeWithText("⌘").performClick()
        waitFor("Fix the parser")
    }

    /** Opens a conversation from the history the chat tab starts on and waits for [shown]. */
    private fun openConversation(title: String, shown: String) {
        openChat()
        // History rows reach the list as the cache fills, so the title may come a moment later.
        waitFor(title)
        // onFirst because the same title can show in more than one node.
        rule.onAllNodesWithText(title).onFirst().performClick()
        waitFor(shown)
    }

    private fun typeAndSend(text: String) {
        // Finds the input by the default agent's placeholder, so this helper only works while that
        // agent is selected.
        rule.onNodeWithText(PLACEHOLDER).performTextInput(text)
        rule.onNodeWithTag("send_message_button").performClick()
    }

    @Test
    fun sendingAPromptShowsTheReplySteps() {
        // The reply introduces a new id, c9, so the app must move from the unsaved conversation to
        // the server's one.
        replies["send_prompt"] = {
            bridge.send("""{"type":"session_info","conversationId":"c9","title":"hello"}""")
            bridge.send(stepsFrame("c9", "[${step(0, "USER_INPUT", "hello")},${step(1, "PLANNER_RESPONSE", "weighing it")},${step(2, "TEXT", "Hi **there**")}]"))
        }
        openChat()
        typeAndSend("hello")
        // A prompt from the empty chat goes out with conversationId "new".
        val sent = sentFor("send_prompt", "new")
        assertEquals("hello", sent.get("text").asString)
        // The TEXT step's markdown is rendered, so the asterisks are not in the shown text.
        waitFor("Hi there")
        // The single PLANNER_RESPONSE step is shown collapsed under a thought count.
        waitFor("Thinking (1 thought)")
    }

    @Test
    fun theDrawerSwitchesConversation() {
        steps["c1"] = "[${step(0, "USER_INPUT", "fix it")},${step(1, "TEXT", "Parser fixed")}]"
        steps["c2"] = "[${step(0, "USER_INPUT", "docs")},${step(1, "TEXT", "Docs written")}]"
        openConversation("Fix the parser", "Parser fixed")
        rule.onNodeWithContentDescription("History").performClick()
        rule.onNodeWithText("Write docs").performClick()
        // Confirms the switch sent a subscribe for c2 before waiting for its steps to appear.
        sentFor("subscribe_conversation", "c2")
        waitFor("Docs written")
    }

    @Test
    fun historySearchOpensTheMatchedConversation() {
        // The search answer names the matched prompt and the step index where it was found.
        replies["search_history"] = {
            bridge.send("""{"type":"history_list","isSearchResult":true,"conversations":[{"id":"c2","title":"Write docs",""" +
                """"timestamp":$now,"matchedPrompt":"document the API","matchedStepIndex":2}]}""")
        }
        steps["c2"] = "[${step(0, "USER_INPUT", "docs")},${step(1, "TEXT", "Docs written")},${step(2, "USER_INPUT", "document the API")},${step(3, "TEXT", "API documented")}]"
        openChat()
        rule.onAllNodesWithText("Search conversations…").onFirst().performTextInput("API")
        assertEquals("API", sentFor("search_history").get("query").asString)
        // The matched prompt is shown between curly quotes.
        waitFor("“document the API”")
        rule.onNodeWithText("“document the API”").performClick()
        sentFor("subscribe_conversation", "c2")
        waitFor("API documented")
    }

    @Test
    fun inChatSearchMovesBetweenMatches() {
        steps["c1"] = "[${step(0, "USER_INPUT", "find alpha")},${step(1, "TEXT", "alpha one")},${step(2, "USER_INPUT", "more")},${step(3, "TEXT", "alpha two")}]"
        // alpha two is the last seeded step, so waiting for it means the whole replay is on
        // screen.
        openConversation("Fix the parser", "alpha two")
        rule.onNodeWithContentDescription("Find in conversation").performClick()
        rule.onNodeWithText("Search chat messages…").performTextInput("alpha")
        // Three matches from two TEXT steps plus the prompt "find alpha"; the counter starts at
        // the first.
        waitFor("1/3")
        // The bar's buttons: previous, next, close.
        rule.onNodeWithText("1/3").onParent().onChildren().filter(hasClickAction() and !hasSetTextAction())[1].performClick()
        waitFor("2/3")
    }

    @Test
    fun aModelAndAProviderArePickedForThePrompt() {
        openChat()
        // Opens the provider menu from the chip labelled with the current agent.
        rule.onNodeWithText("AGY").performClick()
        rule.onNodeWithText("Claude Code CLI (claude)").performClick()
        // The placeholder follows the chosen provider, and /model opens the model list instead of
        // going out as a prompt.
        rule.onNodeWithText("Ask Claude Code or type /...").performTextInput("/model")
        rule.onNodeWithTag("send_message_button").performClick()
        rule.onNodeWithText("Claude Opus 4.7").performClick()
        rule.onNodeWithText("Ask Claude Code or type /...").performTextInput("plan it")
        rule.onNodeWithTag("send_message_button").performClick()
        // The picked model's display name is sent as its id, and the chosen provider goes out as
        // agentId.
        val sent = sentFor("send_prompt", "new")
        assertEquals("claude-opus-4-7", sent.get("model").asString)
        assertEquals("claude", sent.get("agentId").asString)
    }

    @Test
    fun theArtifactsSheetOpensAnArtifact() {
        steps["c1"] = "[${step(0, "USER_INPUT", "plan")},${step(1, "TEXT", "Plan written")}]"
        // These replies only fire when the app asks, so the sentFor calls below also prove each
        // request was made.
        replies["list_artifacts"] = {
            bridge.send("""{"type":"artifacts_list","conversationId":"c1","artifacts":[{"path":"/ws/plan.md","name":"plan.md","title":"The plan"}]}""")
        }
        replies["read_artifact"] = {
            bridge.send("""{"type":"artifact_content","conversationId":"c1","path":"/ws/plan.md","content":"# Plan\nStep **one** then two"}""")
        }
        openConversation("Fix the parser", "Plan written")
        rule.onNodeWithContentDescription("Artifacts").performClick()
        sentFor("list_artifacts", "c1")
        waitFor("The plan")
        rule.onNodeWithText("The plan").performClick()
        assertEquals("/ws/plan.md", sentFor("read_artifact", "c1").get("path").asString)
        // Substring match because the rendered content sits in a larger node, with the bold
        // markers stripped.
        waitFor("Step one then two", substring = true)
    }

    @Test
    fun anAnsweredQuestionGoesBackToTheAgent() {
        // A fragment starting with a comma, added to the ASK_QUESTION step through step's extra.
        val question = ""","questions":[{"id":"q1","question":"Which database?","options":["Postgres","SQLite"]}]"""
        steps["c3"] = "[${step(0, "USER_INPUT", "store it")},${step(1, "ASK_QUESTION", "Before I start", question)}]"
        // The reply resends step 1 marked answered, plus a new TEXT step the test waits for.
        replies["answer_question"] = {
            bridge.send(stepsFrame("c3", "[${step(1, "ASK_QUESTION", "Before I start", "$question,\"isQuestionAnswered\":true")},${step(2, "TEXT", "Using SQLite")}]"))
        }
        openConversation("Pick a database", "Which database?")
        rule.onNodeWithText("SQLite").performClick()
        rule.onNodeWithText("Submit").performClick()
        val sent = sentFor("answer_question", "c3")
        // stepIndex names the question's step, 1, as given in the seeded JSON.
        assertEquals(1, sent.get("stepIndex").asInt)
        val response = sent.getAsJsonArray("responses")[0].asJsonObject
        // Each response pairs the question id with the chosen option's text.
        assertEquals("q1" to "SQLite", response.get("questionId").asString to response.get("answer").asString)
        waitFor("Using SQLite")
    }

    @Test
    fun anEditIsAccepted() {
        // An empty displayText with tool fields; the toolSummary is the text the test waits for
        // before pressing Accept.
        steps["c4"] = "[${step(0, "USER_INPUT", "rename")},${step(1, "TOOL_CALL", "", ""","tool":"replace_file_content","toolSummary":"Edit main.kt"""")}]"
        replies["accept_edits"] = { bridge.send(stepsFrame("c4", "[${step(2, "TEXT", "Edit applied to main.kt")}]")) }
        openConversation("Rename main", "Edit main.kt")
        rule.onNodeWithText("Accept").performClick()
        sentFor("accept_edits", "c4")
        waitFor("Edit applied to main.kt")
    }

    @Test
    fun theSettingsSlashCommandLeavesForTheSettingsTab() {
        openChat()
        // A partial command lists matching suggestions, and picking the settings one runs it.
        rule.onNodeWithText(PLACEHOLDER).performTextInput("/sett")
        rule.onNodeWithText("Open app Settings tab").performClick()
        // The chat input disappearing shows the app has left the chat tab.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(PLACEHOLDER).fetchSemanticsNodes().isEmpty() }
        val viewModel = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
        // The flag the command raised is cleared once the tab switch is done, so it cannot trigger
        // again.
        assertFalse(viewModel.uiState.value.pendingOpenSettingsTab)
    }

    @Test
    fun anAttachedImageGoesWithThePrompt() {
        openChat()
        rule.onNodeWithContentDescription("Attach image").performClick()
        val activity = shadowOf(rule.activity)
        // Pulls started activities until it reaches the photo picker intent, passing over any
        // others.
        val picker = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        // Three bytes are enough, since only their base64 is compared.
        val uri = Uri.fromFile(File.createTempFile("cat", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        // Delivers the picker's result with the temp file's URI as the chosen image.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Image attached")
        typeAndSend("what is this")
        // NO_WRAP gives an encoding without line breaks, which is what the frame must carry.
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), sentFor("send_prompt", "new").get("imageBase64").asString)
    }

    @Test
    fun aReadOnlySessionShowsTheBannerAndBlocksSending() {
        // The fragment ends with a comma because answer splices it ahead of title in c5's
        // session_info.
        sessions["c5"] = """"interactive":false,"nonInteractiveReason":"Terminal session PID 4242 belongs to another client","""
        steps["c5"] = "[${step(0, "USER_INPUT", "tail")},${step(1, "TEXT", "Logs tailed")}]"
        openConversation("Tail the logs", "READ-ONLY TERMINAL SESSION")
        rule.onNodeWithTag("header_read_only_badge", useUnmergedTree = true).assertExists()
        // Sending is disabled rather than hidden.
        rule.onNodeWithTag("send_message_button").assertIsNotEnabled()
    }

    private companion object {
        /**
         * The input's placeholder while the default agent is selected; the tests find the text
         * field by it.
         */
        const val PLACEHOLDER = "Ask Google Antigravity or type /..."
    }
}
