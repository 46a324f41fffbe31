/*
 * Drives the Files tab of MainActivity against FakeBridge on a gateway saved in preferences before
 * launch. Setup taps refresh, checks the list_directory frame, and answers it with a listing of
 * /ws that holds a folder "src" and a file "README.md". Each test then repeats one exchange: it
 * acts on screen, uses frame() to wait for the matching frame the app sent, and replies with
 * bridge.send. Replies go out only after the request is seen, so the app always has a pending
 * request to match them to.
 */
package dev.fenvomex.antimatter.feature.files

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltenor.aimon.MainActivity
import com.google.gson.JsonObject
import dev.fenvomex.antimatter.FakeBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/** The Files tab through the app as MainActivity joins it, on a saved gateway answered by FakeBridge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class FilesActivityTest {
    /**
     * An empty rule, so nodes come from the activity that the scenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started with no handler; the tests talk to the app only through frames on its socket.
     */
    private val bridge = FakeBridge().start()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun openFilesTab() {
        // Seeding URL and token makes the app join the bridge as soon as it starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("antimatter_prefs", Context.MODE_PRIVATE).edit()
            .putString("gateway_url", bridge.url).putString("gateway_token", "files-token-0123456789").commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        show("↻")
        compose.onNodeWithText("↻").performClick()
        // An empty path asks for the default directory; the reply below names /ws as both path and
        // workspace.
        assertEquals("", frame("list_directory").get("path").asString)
        // allowedWorkspaces supplies "/other", which the workspace test later picks.
        bridge.send(
            """{"type":"directory_listing","path":"/ws","workspace":"/ws","allowedWorkspaces":["/ws","/other"],"entries":[
              {"path":"/ws/src","name":"src","isDirectory":true},{"path":"/ws/README.md","name":"README.md","size":5}]}"""
        )
        // The file showing means the listing was rendered, so every test starts from the /ws tree.
        show("README.md")
    }

    @After
    fun tearDown() {
        scenario.close()
        bridge.shutdown()
    }

    /** The next frame of [type] the app sent, the main looper running meanwhile. */
    private fun frame(type: String): JsonObject {
        var found: JsonObject? = null
        // Idling the main looper inside the wait lets the app's main-thread work send its frames
        // before the queue is read.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Frames of other types polled before a match are dropped, so a later call cannot see
            // them.
            found = generateSequence { bridge.received.poll() }.firstOrNull { it.get("type").asString == type }
            found != null
        }
        // waitUntil returns only after a match is found and throws on timeout, so found is set
        // here.
        return found!!
    }

    private fun show(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFolderOpensWithItsEntries() {
        // Tapping a folder requests a listing of that folder's full path.
        compose.onNodeWithText("src").performClick()
        assertEquals("/ws/src", frame("list_directory").get("path").asString)
        bridge.send("""{"type":"directory_listing","path":"/ws/src","workspace":"/ws","entries":[{"path":"/ws/src/Main.kt","name":"Main.kt","size":12}]}""")
        show("Main.kt")
    }

    @Test
    fun aFileIsOpenedEditedAndSaved() {
        compose.onNodeWithText("README.md").performClick()
        // Tapping a file asks for its content by path.
        assertEquals("/ws/README.md", frame("read_file").get("path").asString)
        bridge.send("""{"type":"file_content","path":"/ws/README.md","content":"hello","language":"markdown"}""")
        show("hello")
        // onNode fails on more than one match, so this depends on the editor being the only
        // editable node on screen.
        compose.onNode(hasSetTextAction()).performTextReplacement("hello world")
        compose.onNodeWithText("Save").performClick()
        val write = frame("write_file")
        assertEquals("/ws/README.md" to "hello world", write.get("path").asString to write.get("content").asString)
        // The app shows "Saved" only once this acknowledgement arrives.
        bridge.send("""{"type":"file_written","path":"/ws/README.md","ok":true}""")
        show("Saved")
        // Closing the file returns to the tree, where "src" shows again.
        compose.onNodeWithContentDescription("Close file").performClick()
        show("src")
    }

    @Test
    fun theWorkspaceChangesAfterTheBiometricPrompt() {
        compose.onNodeWithText("Change workspace").performClick()
        compose.onNodeWithText("/other").performClick()
        // No change_workspace frame is sent until the biometric prompt succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("/other", frame("change_workspace").get("path").asString)
        bridge.send("""{"type":"workspace_changed","path":"/other","allowedWorkspaces":["/ws","/other"]}""")
        // The app lists the new workspace right after workspace_changed arrives.
        assertEquals("/other", frame("list_directory").get("path").asString)
        bridge.send("""{"type":"directory_listing","path":"/other","workspace":"/other","entries":[{"path":"/other/notes.txt","name":"notes.txt"}]}""")
        show("notes.txt")
    }
}
