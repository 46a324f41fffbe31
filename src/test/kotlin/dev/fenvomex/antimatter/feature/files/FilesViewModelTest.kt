package dev.fenvomex.antimatter.feature.files

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private val bridge = FakeBridge().start()
    private val socket = BridgeWebSocket(ApplicationProvider.getApplicationContext())
    private val vm = FilesViewModel(socket)

    @After
    fun tearDown() {
        socket.disconnect()
        bridge.shutdown()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        do {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!cond())
    }

    @Test
    fun listsOnlyWhenAskedAnewKeepsToItsOwnAnswersAndShowsItsErrors() {
        // Asked while the socket is down, the tree is listed once it is up.
        vm.syncWithSelectedSession(conversationId = "new", workingDir = "")
        assertEquals("Not connected to the bridge", vm.uiState.value.error)
        socket.connect(bridge.url, token = "t")
        until("the listing") { bridge.received.isNotEmpty() }
        val first = bridge.await("list_directory")
        assertEquals("", first.get("path").asString)
        assertFalse(first.has("conversationId"))
        // Nothing changed: nothing is sent.
        vm.syncWithSelectedSession(conversationId = "new", workingDir = "")

        // The chat's error and a listing nobody here asked for leave the tree alone.
        bridge.send("""{"type":"error","message":"chat failed","conversationId":"c1"}""")
        bridge.send("""{"type":"directory_listing","path":"/ws/sub","workspace":"/ws","entries":[{"path":"/ws/sub/x","name":"x"}]}""")
        bridge.send("""{"type":"directory_listing","path":"/ws","workspace":"/ws","entries":[{"path":"/ws/a.txt","name":"a.txt"}]}""")
        until("the root listing") { vm.uiState.value.entries.isNotEmpty() }
        assertEquals("/ws", vm.uiState.value.rootPath)
        assertEquals(listOf("/ws/a.txt"), vm.uiState.value.entries.map { it.path })
        assertEquals(emptyMap<String, Any>(), vm.uiState.value.children)
        assertNull(vm.uiState.value.error)

        // A forced refresh lists again; another conversation lists its own directory.
        vm.syncWithSelectedSession(conversationId = "new", workingDir = "", forceRefresh = true)
        assertEquals("", bridge.await("list_directory").get("path").asString)
        vm.syncWithSelectedSession(conversationId = "c2", workingDir = "/proj")
        val second = bridge.await("list_directory")
        assertEquals("/proj" to "c2", second.get("path").asString to second.get("conversationId").asString)

        // An error while a request is out is the answer to it (named after the listing's conversation).
        bridge.send("""{"type":"error","message":"Path outside the allowed workspaces","conversationId":"c2"}""")
        until("the error") { vm.uiState.value.error != null }
        assertEquals("Path outside the allowed workspaces", vm.uiState.value.error)
        assertFalse(vm.uiState.value.isLoading)

        // A dropped socket lists the directory again once it is back.
        bridge.socket!!.close(1001, "going away")
        until("the relisting") { bridge.received.isNotEmpty() }
        assertEquals("/proj", bridge.await("list_directory").get("path").asString)
    }
}
