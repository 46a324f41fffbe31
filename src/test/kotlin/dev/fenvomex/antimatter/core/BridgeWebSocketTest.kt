/*
 * Runs BridgeWebSocket against a FakeBridge. The tests cover its connectionState flow, the
 * Authorization header on the upgrade and frames in both directions. They also check that it
 * reconnects after a close from the server but not after disconnect(), and test the static
 * bridgeUrl and parse helpers. awaitState blocks for up to 5 s until the flow emits the given
 * state. The server's request count tells how many upgrades were attempted.
 */
package dev.fenvomex.antimatter.core

import androidx.test.core.app.ApplicationProvider
import dev.fenvomex.antimatter.FakeBridge
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.BridgeWebSocket.ConnectionState
import dev.fenvomex.antimatter.core.network.InboundMessage
import dev.fenvomex.antimatter.core.network.OutboundMessage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeWebSocketTest {
    private val bridge = FakeBridge().start()
    private val socket = BridgeWebSocket(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() {
        socket.disconnect()
        bridge.shutdown()
    }

    private fun awaitState(state: ConnectionState) = runBlocking {
        withTimeout(5_000) { socket.connectionState.first { it == state } }
    }

    @Test
    fun messagesFlowBothWaysAndAnUnplannedCloseReconnects() = runBlocking {
        // Connects with token "t0k", which the upgrade must present as a Bearer header.
        socket.connect(bridge.url, token = "t0k")
        awaitState(ConnectionState.CONNECTED)
        assertEquals("Bearer t0k", bridge.upgrades.poll(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))

        socket.sendMessage(OutboundMessage.SubscribeConversation("c1", 0, -1, "claude"))
        val frame = bridge.await("subscribe_conversation")
        assertEquals("c1", frame.get("conversationId").asString)
        assertEquals("claude", frame.get("agentId").asString)

        // UNDISPATCHED starts the collector at once, so it is already waiting on messages before
        // the bridge sends.
        val inbound = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { socket.messages.first() } }
        bridge.send("""{"type":"artifact_content","conversationId":"c1","path":"/a/plan.md","content":"# Plan"}""")
        assertEquals(InboundMessage.ArtifactContent("c1", "/a/plan.md", "# Plan"), inbound.await())

        // A close from the server side, not a manual disconnect, so the client must pass through
        // DISCONNECTED and connect again; the two requests are the first upgrade and the
        // reconnect.
        bridge.socket!!.close(1001, "going away")
        awaitState(ConnectionState.DISCONNECTED)
        awaitState(ConnectionState.CONNECTED)
        assertEquals(2, bridge.server.requestCount)
    }

    @Test
    fun aManualDisconnectStopsReconnecting() {
        socket.connect(bridge.url, token = null)
        awaitState(ConnectionState.CONNECTED)
        socket.disconnect()
        // Leaves a second and a half for any reconnect to happen; the request count must still be
        // 1.
        Thread.sleep(1_500)
        assertEquals(ConnectionState.DISCONNECTED, socket.connectionState.value)
        assertEquals(1, bridge.server.requestCount)
    }

    @Test
    fun urlsAndUnknownFramesAreHandled() {
        // https becomes wss and http becomes ws; a trailing slash is dropped before /bridge is
        // appended.
        assertEquals("wss://gw.example:8443/base/bridge", BridgeWebSocket.bridgeUrl("https://gw.example:8443/base/"))
        assertEquals("ws://127.0.0.1:3883/bridge", BridgeWebSocket.bridgeUrl("http://127.0.0.1:3883"))
        // An unknown message type parses to null, and an unknown stepCase maps to UNKNOWN instead
        // of failing the whole frame.
        assertNull(BridgeWebSocket.parse("""{"type":"nobody_knows"}"""))
        val steps = BridgeWebSocket.parse("""{"type":"steps","steps":[{"stepIndex":3,"stepCase":"FUTURE_CASE"}]}""")
        assertEquals(dev.fenvomex.antimatter.core.network.StepCase.UNKNOWN, (steps as InboundMessage.Steps).steps[0].stepCase)
    }
}
