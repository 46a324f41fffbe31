/*
 * Runs a foreground Android service that holds one long-lived server-sent-events connection and
 * turns its JSON frames into agent notifications and refresh requests. Callers use the companion's
 * start and stop, which send intents to onStartCommand. onStartCommand resolves the base URL and
 * token from intent extras, then shared preferences, then AimonViewModel, and starts the stream
 * coroutine or keeps the one already running. Each loop pass rereads preferences, fetches
 * notifications missed since lastEventSeq, and reads the stream line by line into handleSseEvent.
 * It reconnects 3 seconds after any end. isRunning, streamJob and lastEventSeq are shared between
 * main-thread callbacks and the IO coroutine.
 */
package com.daltenor.aimon

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class AimonSseService : Service() {

    /**
     * SupervisorJob keeps one failed child, such as the stream job or a call guard, from
     * cancelling the scope. Only onDestroy ends the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var notificationManager: AimonNotificationManager

    private var streamJob: Job? = null
    /**
     * currentBaseUrl and currentToken are used only by onStartCommand to decide whether a running
     * loop can be kept. The loop rereads preferences itself.
     */
    private var currentBaseUrl: String = ""
    private var currentToken: String = ""

    /**
     * Volatile because it is written on the main thread and read by the IO coroutine's loop
     * conditions.
     */
    @Volatile
    private var isRunning = false

    /**
     * Highest event seq seen so far. Zero means no catch-up has succeeded yet, so the first fetch
     * only records the server's position. It starts from zero for each new service instance.
     */
    private var lastEventSeq: Long = 0L

    private val sseHttpClient = OkHttpClient.Builder()
        .proxy(java.net.Proxy.NO_PROXY) // Force direct connection, no proxy
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // No read timeout for the long-lived SSE stream
        .build()

    companion object {
        const val NOTIFICATION_ID_SERVICE = 1002
        const val EXTRA_BASE_URL = "EXTRA_BASE_URL"
        const val EXTRA_TOKEN = "EXTRA_TOKEN"
        const val ACTION_STOP = "com.daltenor.aimon.ACTION_STOP"
        const val TAG = "AimonSseService"

        // Blank arguments are left out of the intent so onStartCommand falls back to saved values.
        // startForegroundService obliges the service to call startForeground soon, which onCreate
        // does. Any exception is logged rather than thrown.
        fun start(context: Context, baseUrl: String? = null, token: String? = null) {
            try {
                val intent = Intent(context, AimonSseService::class.java)
                if (!baseUrl.isNullOrBlank()) {
                    intent.putExtra(EXTRA_BASE_URL, baseUrl)
                }
                if (!token.isNullOrBlank()) {
                    intent.putExtra(EXTRA_TOKEN, token)
                }
                androidx.core.content.ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Cannot start/stop AimonSseService from current lifecycle state: ${e.message}")
            }
        }

        // Sends ACTION_STOP through startService instead of calling stopService, so teardown runs
        // in onStartCommand. If the service was not running, this creates it first and then stops
        // it.
        fun stop(context: Context) {
            try {
                val intent = Intent(context, AimonSseService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Cannot start/stop AimonSseService from current lifecycle state: ${e.message}")
            }
        }

        // Shared by the live stream and the catch-up fetch. Payloads that do not start with "{"
        // are dropped. A "type" field in the JSON overrides the SSE event name. For example, event
        // "message" with {"type":"quota_update"} only requests a refresh. Unknown types and parse
        // errors do nothing.
        fun handleSseEvent(eventType: String, rawData: String, notificationManager: AimonNotificationManager? = null) {
            if (!rawData.startsWith("{")) return

            try {
                val root = JsonParser.parseString(rawData).asJsonObject
                val typeRaw = root.get("type")?.takeIf { !it.isJsonNull }?.asString ?: eventType

                when (typeRaw) {
                    "agent_notification" -> {
                        // Missing fields default to "prompt_answered" for the event, an empty
                        // string for text, and -1 for stepIndex.
                        val event = root.get("event")?.takeIf { !it.isJsonNull }?.asString ?: "prompt_answered"
                        val cId = root.get("conversationId")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        val src = root.get("source")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        val titleRaw = root.get("title")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        val wsRaw = root.get("workspace")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        val sRaw = root.get("snippet")?.takeIf { !it.isJsonNull }?.asString ?: ""
                        val stepIdx = root.get("stepIndex")?.takeIf { !it.isJsonNull }?.asInt ?: -1

                        // With a null notificationManager, only the refresh request happens.
                        notificationManager?.notifyAgentSessionEvent(event, cId, src, titleRaw, wsRaw, sRaw, stepIdx)
                        AimonViewModel.notifyRefreshRequested()
                    }
                    "telemetry_sample", "quota_update" -> {
                        AimonViewModel.notifyRefreshRequested()
                    }
                }
            } catch (e: Exception) {
                // Ignore invalid payload frames
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before promoteToForeground, which calls ensureChannels on it.
        notificationManager = AimonNotificationManager(this)
        
        // Call startForeground() immediately after creation
        promoteToForeground("Initializing Aimon stream...")
    }

    /**
     * Rebuilds the ongoing notification under the same ID, 1002, so repeated calls update the
     * status text in place. A failure is logged and the service keeps running.
     */
    private fun promoteToForeground(statusText: String) {
        try {
            notificationManager.ensureChannels()
            val notification = NotificationCompat.Builder(this, AimonNotificationManager.CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Aimon Companion")
                .setContentText(statusText)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build()

            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID_SERVICE,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to promote foreground service", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            promoteToForeground("Stopping Aimon stream...")
            // The flag is cleared before cancelling so the loop's conditions fail even if a
            // blocking read returns first.
            isRunning = false
            streamJob?.cancel()
            
            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Unable to stop foreground: ${e.message}")
            }
            stopSelf()
            return android.app.Service.START_NOT_STICKY
        }

        val overrideBaseUrl = intent?.getStringExtra(EXTRA_BASE_URL)
        val overrideToken = intent?.getStringExtra(EXTRA_TOKEN)

        val prefs = try {
            getSharedPreferences(AimonViewModel.PREFS_NAME, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            null
        }

        // Extras are saved because later loop passes read only preferences and AimonViewModel. A
        // token is written under both the mobile and legacy keys.
        if (!overrideBaseUrl.isNullOrBlank() || !overrideToken.isNullOrBlank()) {
            prefs?.edit()?.apply {
                if (!overrideBaseUrl.isNullOrBlank()) {
                    putString(AimonViewModel.KEY_BASE_URL, overrideBaseUrl.trimEnd())
                }
                if (!overrideToken.isNullOrBlank()) {
                    putString(AimonViewModel.KEY_MOBILE_TOKEN, overrideToken)
                    putString(AimonViewModel.KEY_TOKEN_LEGACY, overrideToken)
                }
                apply()
            }
        }

        val baseUrlFinal = (overrideBaseUrl?.takeIf { it.isNotBlank() }
            ?: prefs?.getString(AimonViewModel.KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }
            ?: AimonViewModel.currentBaseUrl).trimEnd()

        val tokenFinal = overrideToken?.takeIf { it.isNotBlank() }
            ?: prefs?.getString(AimonViewModel.KEY_MOBILE_TOKEN, null)?.takeIf { it.isNotBlank() }
            ?: prefs?.getString(AimonViewModel.KEY_TOKEN_LEGACY, null)?.takeIf { it.isNotBlank() }
            ?: AimonViewModel.currentMobileToken

        // Without a URL, no loop starts. START_NOT_STICKY keeps the system from recreating the
        // service for this command.
        if (baseUrlFinal.isBlank()) {
            promoteToForeground("Aimon: waiting for server URL...")
            stopSelf()
            return android.app.Service.START_NOT_STICKY
        }

        // Same URL, same token and a live job means no reconnect; only the notification text is
        // refreshed. A blank token still counts as a match.
        if (baseUrlFinal == currentBaseUrl && tokenFinal == currentToken && streamJob?.isActive == true) {
            promoteToForeground("Listening for real-time session and quota events")
            return android.app.Service.START_STICKY
        }

        currentBaseUrl = baseUrlFinal
        currentToken = tokenFinal
        isRunning = true

        // startSseLoop cancels any previous job before launching, so only one stream runs.
        startSseLoop()
        promoteToForeground("Listening for real-time session and quota events")

        return android.app.Service.START_STICKY
    }

    /**
     * Blocking request made on the IO coroutine. A non-success response, an empty body or a parse
     * failure leaves lastEventSeq unchanged. Example: the first run sees latestSeq 42 and records
     * it. The next run asks since=42, gets seqs 43 and 44, and dispatches both, ending at 44.
     */
    private fun fetchMissedNotifications(baseUrl: String, token: String) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/mobile/notifications?since=$lastEventSeq")
                .header("User-Agent", "aimon-mobile/1.0")
                .header("X-Mobile-Token", token)
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            sseHttpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val bodyStr = resp.body?.string() ?: return
                val root = JsonParser.parseString(bodyStr).asJsonObject
                // If latestSeq is missing on the first fetch, lastEventSeq stays 0, so the next
                // fetch is again treated as the first.
                val latestSeq = root.get("latestSeq")?.takeIf { !it.isJsonNull }?.asLong ?: lastEventSeq

                if (lastEventSeq == 0L) {
                    // On the first fetch only record the latest seq, without showing past events
                    lastEventSeq = latestSeq
                    return
                }

                if (root.has("events") && root.get("events").isJsonArray) {
                    val arr = root.getAsJsonArray("events")
                    for (elem in arr) {
                        if (elem.isJsonObject) {
                            val evObj = elem.asJsonObject
                            // A missing seq reads as 0 and never lowers the mark, but the event is
                            // still dispatched. Events are handled in array order.
                            val seq = evObj.get("seq")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                            if (seq > lastEventSeq) {
                                lastEventSeq = seq
                            }
                            // Feed the item into the SSE event handler
                            val rawItemStr = evObj.toString()
                            // "message" is only a fallback; the object's own "type" field normally
                            // picks the handling.
                            handleSseEvent("message", rawItemStr, notificationManager)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore catch-up failures
        }
    }

    private fun startSseLoop() {
        streamJob?.cancel()
        streamJob = serviceScope.launch {
            // Each pass rereads preferences, so saved URL or token changes take effect on the next
            // reconnect.
            while (isActive && isRunning) {
                val currentPrefs = try {
                    getSharedPreferences(AimonViewModel.PREFS_NAME, Context.MODE_PRIVATE)
                } catch (e: Exception) {
                    null
                }

                val baseUrl = (currentPrefs?.getString(AimonViewModel.KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }
                    ?: AimonViewModel.currentBaseUrl).trimEnd()
                val token = currentPrefs?.getString(AimonViewModel.KEY_MOBILE_TOKEN, null)?.takeIf { it.isNotBlank() }
                    ?: currentPrefs?.getString(AimonViewModel.KEY_TOKEN_LEGACY, null)?.takeIf { it.isNotBlank() }
                    ?: AimonViewModel.currentMobileToken

                // With no token, no request is made; the loop polls again every 3 seconds.
                if (token.isBlank()) {
                    delay(3000)
                    continue
                }

                // Catch up on missed notifications before connecting the SSE channel
                fetchMissedNotifications(baseUrl, token)

                val url = "$baseUrl/sse?profile=mobile"
                val reqBuilder = Request.Builder()
                    .url(url)
                    .header("Accept", "text/event-stream")
                    .header("User-Agent", "aimon-mobile/1.0")
                    .header("X-Mobile-Token", token)
                    .header("Authorization", "Bearer $token")

                val call = sseHttpClient.newCall(reqBuilder.build())
                // A blocking read doesn't see the job's cancel, so cancelling the job cancels the call.
                val callGuard = launch { awaitCancellation() }
                // The guard completes either when it is cancelled below or when the stream job is
                // cancelled. In the first case the call has already ended, so call.cancel only
                // matters when the job is cancelled mid-read.
                callGuard.invokeOnCompletion { call.cancel() }
                try {
                    call.execute().use { response ->
                        if (response.isSuccessful) {
                            val source = response.body?.source()
                            // The name from an "event:" line applies to the data lines that
                            // follow. A blank line ends the event and resets the name to
                            // "message". Each data line is dispatched on its own, and lines such
                            // as "id:" are ignored.
                            var activeEventName = "message"
                            if (source != null) {
                                while (isActive && isRunning && !source.exhausted()) {
                                    val line = source.readUtf8Line() ?: break
                                    if (line.startsWith("event:")) {
                                        activeEventName = line.removePrefix("event:").trim()
                                    } else if (line.startsWith("data:")) {
                                        val payload = line.removePrefix("data:").trim()
                                        handleSseEvent(activeEventName, payload, notificationManager)
                                        // A streamed event moves the catch-up point on, as a fetched one does.
                                        val seq = runCatching { JsonParser.parseString(payload).asJsonObject.get("seq")?.asLong }.getOrNull()
                                        if (seq != null && seq > lastEventSeq) lastEventSeq = seq
                                    } else if (line.isEmpty()) {
                                        activeEventName = "message"
                                    }
                                }
                            }
                        } else {
                            // A non-success status is logged and retried after the same 3-second
                            // delay.
                            android.util.Log.w(TAG, "SSE connection returned HTTP ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    // A cancelled call surfaces here as an exception. The delay below then throws
                    // on a cancelled job, which ends the loop.
                    android.util.Log.w(TAG, "SSE stream disconnected: ${e.message}")
                }
                callGuard.cancel()

                // Reconnect cooldown with fixed delay of 3 seconds
                delay(3000)
            }
        }
    }

    /**
     * Clears the flag, cancels the stream job, then cancels the scope so any remaining children
     * stop too.
     */
    override fun onDestroy() {
        isRunning = false
        streamJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
