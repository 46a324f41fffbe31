/*
 * Tests ChatViewModel directly. It is wired to a real BridgeWebSocket connected to FakeBridge, an
 * in-memory Room DAO and the app's preferences repository. Every fixture is a field, so each test
 * gets a fresh bridge, socket, database and view model, and tearDown closes them. A test calls the
 * view model, then waitUntil idles the main looper, where viewModelScope runs, until the state or
 * the frames in bridge.received match. frame consumes the queue up to and including the frame it
 * finds, so frames must be asked for in the order they are sent.
 */
package dev.fenvomex.antimatter.feature.chat

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.google.gson.JsonObject
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.data.AppDatabase
import dev.fenvomex.antimatter.core.data.ConversationEntity
import dev.fenvomex.antimatter.core.data.StepEntity
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * start() returns the bridge, so the field already holds a running server.
     */
    private val bridge = FakeBridge().start()
    private val socket = BridgeWebSocket(context)
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.appDao()
    private val vm = ChatViewModel(context, socket, UserPreferencesRepository(context), dao)
    /**
     * A getter, so every use reads the latest uiState value rather than a snapshot.
     */
    private val state get() = vm.uiState.value

    @After
    fun tearDown() {
        socket.disconnect()
        bridge.shutdown()
        db.close()
    }

    /** Runs the main looper (where viewModelScope lives) until [done] holds. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // A five-second budget; the timeout message includes the whole state to show how far
        // things got.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            // Runs every task queued on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; state: $state")
            // The short sleep lets other threads deliver frames between checks.
            Thread.sleep(10)
        }
    }

    /** The next frame of [type] the app sent, running the main looper meanwhile. */
    private fun frame(type: String): JsonObject {
        var found: JsonObject? = null
        waitUntil("a $type frame") {
            // poll removes frames as it scans, so frames of other types ahead of the match are
            // dropped too.
            found = generateSequence { bridge.received.poll() }.firstOrNull { it.get("type").asString == type }
            found != null
        }
        return found!!
    }

    private fun connect() {
        socket.connect(bridge.url, "t0k")
        waitUntil("connection") { state.connectionState == BridgeWebSocket.ConnectionState.CONNECTED }
        // Consumes the request_history frame sent on connecting, so later frame calls start after
        // it.
        frame("request_history")
    }

    /**
     * displayText and value both carry the text.
     */
    private fun step(index: Int, case: String, text: String) =
        """{"stepIndex":$index,"stepCase":"$case","displayText":"$text","value":"$text"}"""

    /**
     * generating is left out of the JSON when null, and status defaults to an empty string.
     */
    private fun steps(cid: String, vararg steps: String, generating: Boolean? = null, status: String = "") =
        """{"type":"steps","conversationId":"$cid","steps":[${steps.joinToString(",")}],"status":"$status"""" +
            (if (generating != null) ""","generating":$generating}""" else "}")

    private fun subscribe(cid: String) {
        vm.subscribeConversation(cid)
        // Waits for the subscribe, then clears the queue so the test's own frame calls see only
        // what follows.
        waitUntil("subscribe") { bridge.received.any { it.get("type").asString == "subscribe_conversation" } }
        bridge.received.clear()
    }

    @Test
    fun aPromptShowsAtOnceAndTheServersStepsReplaceIt() {
        connect()
        vm.selectModel("gemini-3.8-flash")
        vm.sendMessage("  hello ")
        // Before the server answers, the trimmed prompt is already in state as one step with a
        // negative index.
        val optimistic = state.steps.single()
        assertTrue(optimistic.stepIndex < 0)
        assertEquals("hello", optimistic.displayText)
        assertTrue(state.isGenerating)

        val frame = frame("send_prompt")
        // "new" while no server id exists; the model comes from selectModel, and agentId is
        // antigravity when no provider was picked.
        assertEquals("new", frame.get("conversationId").asString)
        assertEquals("hello", frame.get("text").asString)
        assertEquals("gemini-3.8-flash", frame.get("model").asString)
        assertEquals("antigravity", frame.get("agentId").asString)

        // session_info carries the real id c9 and the workspace that later prompts send.
        bridge.send("""{"type":"session_info","conversationId":"c9","model":"gemini-3.8-flash","workspacePath":"/w"}""")
        bridge.send(steps("c9", step(0, "USER_INPUT", "hello"), generating = true, status = "RUNNING"))
        // The echo at index 0 replaces the negative-indexed step rather than adding one, so the
        // size stays 1.
        waitUntil("the echo") { state.steps.firstOrNull()?.stepIndex == 0 }
        assertEquals("c9", state.conversationId)
        assertEquals(1, state.steps.size)
        assertTrue(state.isGenerating)

        // This frame carries only step 1, and the result [0, 1] shows it is merged with the
        // earlier step rather than replacing the list.
        bridge.send(steps("c9", step(1, "TEXT", "hi there"), generating = false, status = "DONE"))
        waitUntil("the answer") { !state.isGenerating }
        assertEquals(listOf(0, 1), state.steps.map { it.stepIndex })
        // Steps reach the database asynchronously, so this polls until both rows exist.
        waitUntil("the cache") { runBlocking { dao.getStepsForConversation("c9").size } == 2 }

        // A picked image goes out with the next prompt, as base64 read through the content resolver.
        val image = Uri.fromFile(File(context.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        vm.selectImage(image)
        vm.sendMessage("what is this?")
        // The image selection is cleared as soon as the prompt is sent.
        assertNull(state.selectedImageUri)
        val withImage = frame("send_prompt")
        assertEquals("c9", withImage.get("conversationId").asString)
        // The workspace from session_info goes out with follow-up prompts.
        assertEquals("/w", withImage.get("workspacePath").asString)
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), withImage.get("imageBase64").asString)
    }

    @Test
    fun aPromptThatDoesNotGetThroughIsWithdrawn() {
        // No connection yet: the send fails, sets an error and withdraws the local step.
        vm.sendMessage("offline")
        waitUntil("the error") { state.error != null }
        assertTrue(state.steps.isEmpty())
        assertFalse(state.isGenerating)

        connect()
        vm.sendMessage("boom")
        frame("send_prompt")
        // Sending over a live socket clears the earlier error.
        assertNull(state.error)
        // A server error frame withdraws the pending prompt in the same way.
        bridge.send("""{"type":"error","message":"agent offline"}""")
        waitUntil("the server's error") { state.error == "agent offline" }
        assertTrue(state.steps.isEmpty())
        assertFalse(state.isGenerating)
    }

    @Test
    fun subscribingShowsTheCacheFirstThenAsksOnlyForNewerSteps() {
        runBlocking {
            dao.insertConversation(ConversationEntity("c1", "Plan", System.currentTimeMillis(), "antigravity", 2, scrollIndex = 3, scrollOffset = 7))
            // Inserted out of order, 1 then 0; the state below lists them by index.
            dao.insertSteps(listOf(1, 0).map { StepEntity.of("c1", TrajectoryStep(it, StepCase.TEXT, "cached $it")) })
        }
        connect()
        vm.subscribeConversation("c1")
        val frame = frame("subscribe_conversation")
        // The cache is on screen by the time the server is asked.
        assertEquals(listOf("cached 0", "cached 1"), state.steps.map { it.displayText })
        // The stored scroll position becomes the screen's starting position.
        assertEquals(3 to 7, state.initialScrollIndex to state.initialScrollOffset)
        assertEquals(2, frame.get("lastStepType").asInt)
        // lastStepIndex is the highest cached index, 1.
        assertEquals(1, frame.get("lastStepIndex").asInt)

        // Step 1 from the server overwrites the cached one and step 2 is added, giving three
        // steps.
        bridge.send(steps("c1", step(1, "TEXT", "fresh 1"), step(2, "TEXT", "fresh 2"), generating = false))
        waitUntil("the server's steps") { state.steps.size == 3 }
        assertEquals(listOf("cached 0", "fresh 1", "fresh 2"), state.steps.map { it.displayText })
    }

    @Test
    fun historyFromTheServerLandsInTheDatabaseAndInHistory() {
        connect()
        val now = System.currentTimeMillis()
        bridge.send(
            """{"type":"history_list","isSearchResult":false,"agentId":"antigravity","conversations":[
              {"id":"a","title":"Fix login","timestamp":${now - 60_000},"workspace":"api"},
              {"id":"b","title":"Add tests","timestamp":$now,"workspace":"web"},
              {"id":"sub","title":"","timestamp":$now}]}"""
        )
        // The entry with an empty title is left out, so two of the three remain.
        waitUntil("history") { state.history.size == 2 }
        // Newest first: b has the current time, a is a minute older.
        assertEquals(listOf("b", "a"), state.history.map { it.id })
        // Only the two titled entries are stored.
        waitUntil("the rows") { runBlocking { dao.getAllConversationsSnapshot() }.size == 2 }
        assertEquals(setOf("Fix login", "Add tests"), runBlocking { dao.getAllConversationsSnapshot() }.map { it.title }.toSet())
        // The list rebuilt from the database keeps the server's summaries.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("b" to "web", "a" to "api"), state.history.map { it.id to it.workspace })
    }

    @Test
    fun artifactContentIsCachedAndServedFromTheCacheTheSecondTime() {
        connect()
        subscribe("c1")
        // Nothing is cached yet, so the request goes to the server.
        vm.requestArtifactContent("/w/plan.md")
        val read = frame("read_artifact")
        assertEquals("/w/plan.md", read.get("path").asString)
        bridge.send("""{"type":"artifact_content","conversationId":"c1","path":"/w/plan.md","content":"# Plan"}""")
        waitUntil("the content") { state.activeArtifactContent == "# Plan" }
        // The content is stored compressed under c1 and this path.
        waitUntil("the cache") { runBlocking { dao.getArtifact("c1", "/w/plan.md") }?.compressedContent != null }

        vm.clearActiveArtifact()
        assertNull(state.activeArtifactContent)
        vm.requestArtifactContent("/w/plan.md")
        waitUntil("the cached content") { state.activeArtifactContent == "# Plan" }
        // The second read came from the cache: no new read_artifact frame was queued.
        assertTrue(bridge.received.none { it.get("type").asString == "read_artifact" })
    }

    @Test
    fun cancelStopsGeneratingUntilTheServerReportsTheTurnOver() {
        connect()
        subscribe("c1")
        // A RUNNING frame with generating true turns the indicator on.
        bridge.send(steps("c1", step(0, "USER_INPUT", "go"), step(1, "TOOL_CALL", "ls"), generating = true, status = "RUNNING"))
        waitUntil("generating") { state.isGenerating }

        vm.cancelResponse()
        // The indicator drops locally at once, before any reply.
        assertFalse(state.isGenerating)
        assertEquals("c1", frame("cancel").get("conversationId").asString)
        // A frame sent before the server saw the cancel does not bring the indicator back.
        bridge.send(steps("c1", step(2, "PLANNER_RESPONSE", "thinking"), generating = true, status = "RUNNING"))
        // The late step is still added; only the flag stays off.
        waitUntil("the late step") { state.steps.size == 3 }
        assertFalse(state.isGenerating)
        // A frame reporting the turn as over ends the hold, so the next RUNNING frame turns the
        // indicator on again.
        bridge.send(steps("c1", generating = false, status = "CANCELLED"))
        bridge.send(steps("c1", step(3, "USER_INPUT", "again"), step(4, "TOOL_CALL", "ls"), generating = true, status = "RUNNING"))
        waitUntil("the next turn") { state.isGenerating }
    }

    @Test
    fun localSlashCommandsActHereAndTheRestGoOutAsThePrompt() {
        connect()
        subscribe("c1")
        // Handled in the view model, which switches both the provider and the agent id.
        vm.sendMessage("/claude")
        assertEquals("claude", state.activeProvider)
        assertEquals("claude", state.activeAgentId)
        vm.sendMessage("/model")
        assertTrue(state.showModelPickerDialog)
        vm.sendMessage("/provider")
        assertTrue(state.showProviderPickerDialog)
        // The settings command only raises a flag that the UI is meant to consume.
        vm.sendMessage("/settings")
        assertTrue(state.pendingOpenSettingsTab)
        vm.consumePendingOpenSettingsTab()
        assertFalse(state.pendingOpenSettingsTab)
        // /clear moves to a new, empty conversation.
        vm.sendMessage("/clear")
        assertEquals("new", state.conversationId)
        assertTrue(state.steps.isEmpty())

        // A command the view model does not handle itself is sent as a prompt to the current agent
        // and shown as a step.
        vm.sendMessage("/compact")
        val frame = frame("send_prompt")
        assertEquals("/compact", frame.get("text").asString)
        assertEquals("claude", frame.get("agentId").asString)
        assertEquals(listOf("/compact"), state.steps.map { it.displayText })
    }

    @Test
    fun inChatSearchAndPromptFocusPointAtStepPositions() {
        connect()
        subscribe("c1")
        // Step indexes start at 4, so list positions differ from stepIndex.
        bridge.send(
            steps(
                "c1", step(4, "USER_INPUT", "fix the Login page"), step(5, "TEXT", "done"),
                step(6, "USER_INPUT", "and the login test"), generating = false
            )
        )
        waitUntil("steps") { state.steps.size == 3 }
        vm.toggleInChatSearch(true)
        vm.updateInChatSearchQuery("login")
        // Matching ignores case, so "Login" at step 4 and "login" at step 6 match, at positions 0
        // and 2.
        assertEquals(listOf(0, 2), state.inChatMatches)
        // focusedOriginalStepIndex is the current match's list position, not its stepIndex.
        assertEquals(0, state.focusedOriginalStepIndex)
        vm.nextInChatMatch()
        assertEquals(2, state.focusedOriginalStepIndex)
        vm.nextInChatMatch()
        // next wraps from the last match back to the first.
        assertEquals(0 to 0, state.inChatCurrentMatchIdx to state.focusedOriginalStepIndex)
        vm.prevInChatMatch()
        // prev wraps from the first match to the last.
        assertEquals(1 to 2, state.inChatCurrentMatchIdx to state.focusedOriginalStepIndex)
        vm.toggleInChatSearch(false)
        // Closing search clears both the query and the matches.
        assertEquals("" to emptyList<Int>(), state.inChatSearchQuery to state.inChatMatches)

        // A prompt picked in another conversation is focused once its step arrives.
        vm.setShowConversationPickerSheet(true)
        // 8 is a stepIndex in c2, held as pending until c2's steps arrive.
        vm.selectConversationAndFocusPrompt("c2", 8)
        assertFalse(state.showConversationPickerSheet)
        waitUntil("subscribe c2") { bridge.received.any { it.get("conversationId")?.asString == "c2" } }
        bridge.send(steps("c2", step(7, "USER_INPUT", "one"), step(8, "USER_INPUT", "two"), generating = false))
        // Step 8 sits at position 1 in c2's list, so focus lands there and the pending index is
        // cleared.
        waitUntil("focus") { state.focusedOriginalStepIndex == 1 }
        assertNull(state.pendingFocusStepIndex)
    }

    @Test
    fun historySearchFilterAndOlderSessions() {
        connect()
        val now = System.currentTimeMillis()
        // Two days back, given in seconds rather than milliseconds.
        val twoDaysAgoSeconds = (now - 2 * 86_400_000L) / 1000
        bridge.send(
            """{"type":"history_list","conversations":[
              {"id":"new1","title":"Today","timestamp":$now,"workspace":"api"},
              {"id":"old","title":"Last week","timestamp":$twoDaysAgoSeconds,"workspace":"web"},
              {"id":"live","title":"Running","timestamp":$twoDaysAgoSeconds,"active":true,"workspace":"web"}]}"""
        )
        waitUntil("history") { state.history.size == 3 }
        // Each workspace is listed once.
        assertEquals(listOf("api", "web"), state.availableWorkspaces)
        // By default old is hidden while live, equally old but active, still shows.
        assertEquals(listOf("new1", "live"), state.filteredHistory.map { it.id })
        vm.setShowOlderSessions(true)
        vm.setWorkspaceFilter("web")
        // Showing older sessions brings old back, and the web filter drops new1.
        assertEquals(listOf("live", "old"), state.filteredHistory.map { it.id })

        vm.updateSearchQuery("week")
        // A non-empty query goes to the server as search_history.
        assertEquals("week", frame("search_history").get("query").asString)
        bridge.send("""{"type":"history_list","isSearchResult":true,"conversations":[{"id":"old","title":"Last week","matchedStepIndex":3}]}""")
        waitUntil("results") { state.searchResults != null }
        assertEquals(listOf(3), state.searchResults!!.map { it.matchedStepIndex })
        // Search results are kept apart from history, which still holds three entries.
        assertEquals(3, state.history.size)
        vm.updateSearchQuery("")
        // Clearing the query drops the results.
        assertNull(state.searchResults)
    }
}
