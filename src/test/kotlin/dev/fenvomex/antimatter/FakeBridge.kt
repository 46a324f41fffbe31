package dev.fenvomex.antimatter

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The bridge side of a test: a MockWebServer that upgrades /bridge to a WebSocket, records every
 * frame the app sends and lets the test answer. [rest] answers any other path (REST calls).
 */
class FakeBridge(private val rest: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }) {
    val server = MockWebServer()
    val received = LinkedBlockingQueue<JsonObject>()
    val upgrades = LinkedBlockingQueue<RecordedRequest>()
    /** Called on the server's thread for every frame the app sends. */
    @Volatile var onMessage: (JsonObject) -> Unit = {}
    @Volatile var socket: WebSocket? = null
    @Volatile private var closing = false

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): FakeBridge {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (closing) {
                    MockResponse().setResponseCode(503)
                } else if (request.path?.startsWith("/bridge") == true) {
                    upgrades.add(request)
                    MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            socket = webSocket
                        }

                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(1000, null)
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val obj = JsonParser.parseString(text).asJsonObject
                            received.add(obj)
                            onMessage(obj)
                        }
                    })
                } else {
                    rest(request)
                }
        }
        server.start()
        return this
    }

    /** Sends one frame to the app. */
    fun send(json: String) {
        val deadline = System.currentTimeMillis() + 5_000
        while (socket == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        check(socket!!.send(json)) { "frame not sent" }
    }

    /** The next frame of [type] the app sent; earlier frames of other types are skipped. */
    fun await(type: String, timeoutMs: Long = 5_000): JsonObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val next = received.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no \"$type\" frame within $timeoutMs ms")
            if (next.get("type")?.asString == type) return next
        }
    }

    /** Refuses further upgrades before closing, so the app's reconnects can't hold the server up. */
    fun shutdown() {
        closing = true
        socket?.close(1001, null)
        server.shutdown()
    }
}
