/*
 * Publishes connection state as a StateFlow and each parsed frame on a SharedFlow, while sends go
 * straight to the current OkHttp socket. connect stores a new Endpoint and opens a socket whose
 * Listener is bound to that Endpoint, so callbacks from an older socket or endpoint fail an
 * identity check and are ignored. Losing the current socket clears it, sets DISCONNECTED and
 * launches a delayed job on an IO scope, doubling the delay each time up to a cap.
 */
package dev.fenvomex.antimatter.core.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The one connection to the bridge, shared by every view model and BridgeService (a singleton
 * binding). Frames are JSON objects with a "type" field (see BridgeMessages.kt). After a close or
 * failure that nobody asked for, it reconnects with a growing delay; disconnect() stops that.
 * connect() starts BridgeService, which keeps the connection up in the background, and disconnect()
 * stops it.
 */
class BridgeWebSocket(private val context: Context) {

    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later reconnect jobs
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables it, since the socket may sit idle for long periods; the 30 s
     * ping lets OkHttp detect a dead link and call onFailure.
     */
    private val client = OkHttpClient.Builder()
        .proxy(java.net.Proxy.NO_PROXY)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * With no replay, only collectors active when a frame arrives receive it; tryEmit in onMessage
     * returns false instead of waiting once the 256 extra slots are full.
     */
    private val _messages = MutableSharedFlow<InboundMessage>(extraBufferCapacity = 256)
    val messages: SharedFlow<InboundMessage> = _messages.asSharedFlow()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var endpoint: Endpoint? = null
    private var reconnectJob: Job? = null
    private var backoffMs = INITIAL_BACKOFF_MS

    private data class Endpoint(
        val url: String,
        val token: String?,
        val clientId: String?,
        val clientSecret: String?,
        val pubKey: String?,
    )

    /** Connects to [url] (http/https or ws/wss), replacing any connection held now. */
    fun connect(url: String, token: String?, clientId: String? = null, clientSecret: String? = null, pubKey: String? = null) {
        /**
         * A fresh Endpoint object makes listeners of earlier sockets stale, because isCurrent
         * compares endpoints by reference.
         */
        endpoint = Endpoint(url, token, clientId, clientSecret, pubKey)
        backoffMs = INITIAL_BACKOFF_MS
        /**
         * closeSocket clears socket before closing, so the old socket's onClosed fails isCurrent
         * and schedules no reconnect.
         */
        closeSocket()
        cancelReconnect()
        connectInternal()
        BridgeService.start(context)
    }

    /** A manual disconnect: closes the socket and cancels any pending reconnect. */
    fun disconnect() {
        endpoint = null
        closeSocket()
        cancelReconnect()
        _connectionState.value = ConnectionState.DISCONNECTED
        BridgeService.stop(context)
    }

    /** Sends one message; false when no connection is open. */
    fun sendMessage(message: OutboundMessage): Boolean {
        // Reads the volatile field once, so a concurrent lost() clearing it cannot cause a null
        // send; OkHttp's send returns false once the socket is closing or closed.
        val ws = socket ?: return false
        return ws.send(gson.toJson(message))
    }

    internal fun connectInternal() {
        // Returns when disconnect has cleared the endpoint, so a call after a manual disconnect
        // opens nothing.
        val target = endpoint ?: return
        _connectionState.value = ConnectionState.CONNECTING
        // An unparsable URL makes url() throw IllegalArgumentException; that ends in ERROR with no
        // reconnect scheduled, because no socket exists to fail.
        val request = try {
            Request.Builder().url(bridgeUrl(target.url)).apply {
                header("User-Agent", "aimon-mobile/1.0")
                if (!target.token.isNullOrBlank()) {
                    header("Authorization", "Bearer ${target.token}")
                    header("X-Mobile-Token", target.token)
                }
                if (!target.clientId.isNullOrBlank()) header("CF-Access-Client-Id", target.clientId)
                if (!target.clientSecret.isNullOrBlank()) header("CF-Access-Client-Secret", target.clientSecret)
                if (!target.pubKey.isNullOrBlank()) header("X-Bridge-Pubkey", target.pubKey)
            }.build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Bad bridge URL ${target.url}: ${e.message}")
            _connectionState.value = ConnectionState.ERROR
            return
        }
        // Under the lock, so the listener's callbacks (which take it too) see this socket as current
        // even when the connection opens before newWebSocket returns.
        synchronized(this) { socket = client.newWebSocket(request, Listener(target)) }
    }

    private inner class Listener(private val target: Endpoint) : WebSocketListener() {
        /**
         * Both checks use reference equality, so a replaced socket or a socket opened for an
         * endpoint since replaced or cleared is not current.
         */
        private fun isCurrent(ws: WebSocket) = ws === socket && target === endpoint

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@BridgeWebSocket) {
                if (!isCurrent(webSocket)) return
                backoffMs = INITIAL_BACKOFF_MS
                _connectionState.value = ConnectionState.CONNECTED
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrent(webSocket)) return
            parse(text)?.let { _messages.tryEmit(it) }
        }

        /**
         * Echoing the server's close code completes the close handshake, after which OkHttp calls
         * onClosed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Bridge connection failed: ${t.message}")
            lost(webSocket)
        }

        private fun lost(webSocket: WebSocket) {
            synchronized(this@BridgeWebSocket) {
                if (!isCurrent(webSocket)) return
                socket = null
                _connectionState.value = ConnectionState.DISCONNECTED
                // Uses the current delay and doubles the stored one for next time: 1 s, 2 s, 4 s,
                // 8 s, 16 s, then 30 s each time, until onOpen resets it to 1 s.
                val delayMs = backoffMs
                backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                // Cancelling first leaves at most one job launched here pending.
                reconnectJob?.cancel()
                reconnectJob = scope.launch { scheduleReconnectDelay(delayMs) }
            }
        }
    }

    private fun cancelReconnect() = synchronized(this) {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    private fun closeSocket() {
        val ws = socket ?: return
        socket = null
        ws.close(NORMAL_CLOSURE, "client disconnect")
    }

    companion object {
        private const val TAG = "BridgeWebSocket"
        private const val NORMAL_CLOSURE = 1000
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        const val BRIDGE_PATH = "/bridge"

        /**
         * An unknown or non-string stepCase becomes UNKNOWN instead of failing the whole frame.
         */
        internal val gson: Gson = GsonBuilder()
            .registerTypeAdapter(StepCase::class.java, JsonDeserializer { json, _, _ ->
                runCatching { StepCase.valueOf(json.asString) }.getOrDefault(StepCase.UNKNOWN)
            })
            .create()

        /** http(s)://host:port[/base] becomes ws(s)://host:port[/base]/bridge. */
        fun bridgeUrl(url: String): String {
            val trimmed = url.trim().trimEnd('/')
            val ws = when {
                trimmed.startsWith("https://") -> "wss://" + trimmed.removePrefix("https://")
                trimmed.startsWith("http://") -> "ws://" + trimmed.removePrefix("http://")
                trimmed.startsWith("ws://") || trimmed.startsWith("wss://") -> trimmed
                else -> "ws://$trimmed"
            }
            return if (ws.endsWith(BRIDGE_PATH)) ws else ws + BRIDGE_PATH
        }

        /** One frame to its message; null for a type this client does not know or bad JSON. */
        fun parse(text: String): InboundMessage? = try {
            val frame = JsonParser.parseString(text).asJsonObject
            // A missing or non-primitive type gives a null key that TYPES does not contain, so the
            // frame is skipped quietly; JSON that is not an object throws and is logged below.
            val type = frame.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            InboundMessage.TYPES[type]?.let { gson.fromJson(frame, it) }
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable bridge frame: ${e.message}")
            null
        }
    }
}
