/*
 * Keeps this app's link to a local server: the base URL, mobile token and device id. These are
 * loaded from and saved to SharedPreferences, exposed as StateFlows and mirrored into companion
 * statics. Pairing posts a secret with the device id and name as JSON; when the server grants a
 * token, the new URL and token are stored, AimonSseService is started and data is refreshed. A
 * polling loop, started in init and restarted by configureEndpoint, runs refreshAllInternal every
 * 3000 ms. That fills quotaStatus from /api/status and satelliteStatus from the monitors and
 * overview endpoints, and registered SseEventListeners can ask for an extra refresh. Nothing is
 * saved and the service is not started until initPreferences supplies a Context.
 */
package com.daltenor.aimon

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AimonViewModel @Inject constructor() : ViewModel() {

    /**
     * Companion members are shared by every instance and can be reached without one; the volatile
     * fields mirror the latest URL and token set by any instance.
     */
    companion object {
        const val PREFS_NAME = "aimon_prefs"
        const val KEY_BASE_URL = "base_url"
        const val KEY_MOBILE_TOKEN = "mobile_token"
        const val KEY_TOKEN_LEGACY = "token"
        /**
         * initPreferences reads this key only when KEY_MOBILE_TOKEN is missing or blank, and every
         * token save writes both keys with the same value.
         */
        const val KEY_DEVICE_ID = "device_id"

        /**
         * Written together with baseUrl by initPreferences, configureEndpoint and a successful
         * pairing; Volatile makes a write from the IO pairing thread visible to readers on other
         * threads.
         */
        @Volatile
        var currentBaseUrl: String = "http://127.0.0.1:3883"

        @Volatile
        var currentMobileToken: String = ""

        /**
         * Iteration works on a snapshot, so notifyRefreshRequested can run while listeners are
         * added or removed from other threads.
         */
        private val listeners = CopyOnWriteArrayList<SseEventListener>()

        /**
         * The contains check stops one listener object from being added twice, so each
         * notification calls it at most once.
         */
        fun registerSseListener(listener: SseEventListener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        fun unregisterSseListener(listener: SseEventListener) {
            listeners.remove(listener)
        }

        /**
         * Runs synchronously on the caller's thread, in registration order; each view model's own
         * listener only launches a refresh, so this returns quickly.
         */
        fun notifyRefreshRequested() {
            listeners.forEach { it.onRefreshRequested() }
        }
    }

    interface SseEventListener {
        fun onRefreshRequested()
    }

    /**
     * NO_PROXY sends requests straight to the configured host. The 5 s connect and 8 s read
     * timeouts limit how long one blocking call can hold up a polling cycle.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * Both stay null until initPreferences runs; while null, configureEndpoint and pairing skip
     * saving and skip starting AimonSseService.
     */
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    /**
     * Stays null until a status response parses; later failed fetches leave the last good value in
     * place.
     */
    private val _quotaStatus = MutableStateFlow<QuotaStatus?>(null)
    val quotaStatus: StateFlow<QuotaStatus?> = _quotaStatus.asStateFlow()

    private val _satelliteStatus = MutableStateFlow(SatelliteStatus())
    val satelliteStatus: StateFlow<SatelliteStatus> = _satelliteStatus.asStateFlow()

    private val _isPaired = MutableStateFlow(false)
    val isPaired: StateFlow<Boolean> = _isPaired.asStateFlow()

    private val _pairingError = MutableStateFlow<String?>(null)
    val pairingError: StateFlow<String?> = _pairingError.asStateFlow()

    private val _mobileToken = MutableStateFlow("")
    val mobileToken: StateFlow<String> = _mobileToken.asStateFlow()

    private val _deviceIdFlow = MutableStateFlow("")
    val deviceId: StateFlow<String> = _deviceIdFlow.asStateFlow()

    private val _baseUrlFlow = MutableStateFlow("http://127.0.0.1:3883")
    val baseUrlFlow: StateFlow<String> = _baseUrlFlow.asStateFlow()

    val storedBaseUrl: String
        get() = baseUrl

    /**
     * Prefers the in-memory session token and falls back to the token flow's value, which is empty
     * before any token is known.
     */
    val storedToken: String
        get() = sessionToken ?: _mobileToken.value

    /**
     * Kept without a trailing slash so API paths such as "/api/status" can be appended directly.
     */
    private var baseUrl: String = "http://127.0.0.1:3883"
    private var sessionToken: String? = null
    /**
     * "android-" plus the first 12 characters of a random UUID string, e.g.
     * "android-1b4e28ba-2fa". It is replaced by a stored id in initPreferences or by a
     * server-granted id after pairing.
     */
    private var currentDeviceId: String = "android-" + UUID.randomUUID().toString().take(12)
    private var pollingJob: Job? = null

    /**
     * Each instance registers its own listener, so one companion notification refreshes every live
     * view model.
     */
    private val sseListener = object : SseEventListener {
        override fun onRefreshRequested() {
            refreshAll()
        }
    }

    /**
     * Polling starts at construction, before initPreferences, so the first requests go to the
     * default loopback URL without a token.
     */
    init {
        registerSseListener(sseListener)
        startPolling()
    }

    /**
     * Without unregistering, the static list would keep this cleared instance reachable and would
     * keep calling refreshAll on it.
     */
    override fun onCleared() {
        unregisterSseListener(sseListener)
        pollingJob?.cancel()
        super.onCleared()
    }

    fun initPreferences(context: Context) {
        // Prefers the application context so the stored reference does not hold on to an Activity.
        val safeContext = context.applicationContext ?: context
        appContext = safeContext
        val sp = safeContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = sp
        // A blank stored value counts as missing; the token falls back to the legacy key only when
        // the current key is empty.
        val storedUrl = sp.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() }
        val storedToken = sp.getString(KEY_MOBILE_TOKEN, null)?.takeIf { it.isNotBlank() }
            ?: sp.getString(KEY_TOKEN_LEGACY, null)?.takeIf { it.isNotBlank() }
        val storedDeviceId = sp.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
        
        // On first run the generated id is saved, so later launches reuse the same device id.
        if (storedDeviceId != null) {
            currentDeviceId = storedDeviceId
        } else {
            sp.edit().putString(KEY_DEVICE_ID, currentDeviceId).apply()
        }
        _deviceIdFlow.value = currentDeviceId

        if (storedUrl != null) {
            baseUrl = storedUrl.trimEnd('/')
            _baseUrlFlow.value = baseUrl
            currentBaseUrl = baseUrl
        }
        // A stored token restores the paired state and starts AimonSseService with the restored
        // URL. The token is set just above, so the non-null assertion holds.
        if (!storedToken.isNullOrBlank()) {
            sessionToken = storedToken
            _mobileToken.value = storedToken
            _isPaired.value = true
            currentMobileToken = storedToken
            AimonSseService.start(safeContext, baseUrl, sessionToken!!)
        }
        // One immediate refresh with the restored URL and token, instead of waiting for the next
        // polling cycle.
        refreshAll()
    }

    fun configureEndpoint(url: String, token: String? = null) {
        val cleanUrl = if (url.endsWith("/")) url.dropLast(1) else url
        baseUrl = cleanUrl
        _baseUrlFlow.value = cleanUrl
        currentBaseUrl = cleanUrl
        if (!token.isNullOrBlank()) {
            sessionToken = token
            _mobileToken.value = token
            _isPaired.value = true
            currentMobileToken = token
        }
        // apply writes asynchronously. The token keys are written only when a new token was given,
        // so an earlier saved token stays.
        prefs?.edit()?.apply {
            putString(KEY_BASE_URL, baseUrl)
            if (!token.isNullOrBlank()) {
                putString(KEY_MOBILE_TOKEN, token)
                putString(KEY_TOKEN_LEGACY, token)
            }
            apply()
        }

        // Reads sessionToken rather than the argument, so an already-held token also restarts the
        // service against the new URL.
        val activeToken = sessionToken
        if (!activeToken.isNullOrBlank()) {
            appContext?.let { ctx ->
                AimonSseService.start(ctx, baseUrl, activeToken)
            }
        }
        // Cancelling and relaunching makes the next fetch hit the new URL at once, instead of
        // after the current delay.
        startPolling()
    }

    /**
     * The default deviceName is Build.MODEL, or "Android Companion" when it is blank or cannot be
     * read. onResult runs in viewModelScope and gets the token on success or the error message on
     * failure.
     */
    fun pairWithServer(
        host: String,
        port: Int,
        secret: String,
        deviceName: String = runCatching { Build.MODEL?.takeIf { it.isNotBlank() } }.getOrNull() ?: "Android Companion",
        onResult: (success: Boolean, token: String?, error: String?) -> Unit = { _, _, _ -> }
    ) {
        viewModelScope.launch {
            val result = pairWithServerSuspend(host, port, secret, deviceName)
            if (result.first) {
                onResult(true, result.second, null)
            } else {
                onResult(false, null, result.second)
            }
        }
    }

    /**
     * Runs on Dispatchers.IO and returns (true, token) or (false, message); every failure path
     * also sets pairingError.
     */
    suspend fun pairWithServerSuspend(
        host: String,
        port: Int,
        secret: String,
        deviceName: String = runCatching { Build.MODEL?.takeIf { it.isNotBlank() } }.getOrNull() ?: "Android Companion"
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val cleanHost = host.trim().removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":").ifBlank { "127.0.0.1" }
        val targetPort = if (port in 1..65535) port else 3883
        val scheme = if (host.trim().startsWith("https://")) "https" else "http"
        val targetBaseUrl = "$scheme://$cleanHost:$targetPort"

        val cleanSecret = secret.trim()
        // An empty secret fails before any network call.
        if (cleanSecret.isEmpty()) {
            val err = "Pairing secret cannot be empty"
            _pairingError.value = err
            return@withContext Pair(false, err)
        }

        val payload = mapOf(
            "secret" to cleanSecret,
            "device_id" to currentDeviceId,
            "device_name" to deviceName
        )
        val jsonBody = gson.toJson(payload)
        val mediaType = "application/json".toMediaType()

        val req = Request.Builder()
            .url("$targetBaseUrl/api/mobile/pair")
            .header("User-Agent", "aimon-mobile/1.0")
            .post(jsonBody.toRequestBody(mediaType))
            .build()

        try {
            okHttpClient.newCall(req).execute().use { res ->
                val bodyStr = res.body?.string() ?: ""
                // A 2xx body must be a JSON object with a non-blank "token". A blank or missing
                // "device_id" keeps the current id.
                if (res.isSuccessful) {
                    val jsonObj = JsonParser.parseString(bodyStr).asJsonObject
                    val grantedToken = jsonObj.get("token")?.takeIf { !it.isJsonNull }?.asString ?: ""
                    val grantedDeviceId = jsonObj.get("device_id")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() } ?: currentDeviceId
                    
                    // On success the new values are written in the same order as elsewhere:
                    // fields, then flows, then statics, then preferences. The device id is saved
                    // as well.
                    if (grantedToken.isNotBlank()) {
                        baseUrl = targetBaseUrl
                        sessionToken = grantedToken
                        currentDeviceId = grantedDeviceId
                        
                        _baseUrlFlow.value = baseUrl
                        _mobileToken.value = grantedToken
                        _deviceIdFlow.value = grantedDeviceId
                        _isPaired.value = true
                        _pairingError.value = null
                        
                        currentBaseUrl = baseUrl
                        currentMobileToken = grantedToken

                        prefs?.edit()?.apply {
                            putString(KEY_BASE_URL, baseUrl)
                            putString(KEY_MOBILE_TOKEN, grantedToken)
                            putString(KEY_TOKEN_LEGACY, grantedToken)
                            putString(KEY_DEVICE_ID, grantedDeviceId)
                            apply()
                        }
                        
                        appContext?.let { ctx ->
                            AimonSseService.start(ctx, baseUrl, grantedToken)
                        }
                        
                        // Awaited here, so the caller gets its result only after one refresh with
                        // the new token has finished.
                        refreshAllInternal()
                        return@withContext Pair(true, grantedToken)
                    } else {
                        val err = "Server response missing session token"
                        _pairingError.value = err
                        return@withContext Pair(false, err)
                    }
                } else {
                    // Uses a non-blank "error" field from a JSON body if there is one; a body that
                    // is not JSON is ignored and the message becomes e.g. "Pairing failed (HTTP
                    // 403)".
                    var errMsg: String? = null
                    try {
                        val errObj = JsonParser.parseString(bodyStr).asJsonObject
                        errMsg = errObj.get("error")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
                    } catch (_: Exception) {}
                    val finalMsg = errMsg ?: "Pairing failed (HTTP ${res.code})"
                    _pairingError.value = finalMsg
                    return@withContext Pair(false, finalMsg)
                }
            }
        } catch (e: Exception) {
            val err = e.message ?: "Network error while pairing with $targetBaseUrl"
            Log.e("AimonViewModel", "pairWithServer failed: $err", e)
            _pairingError.value = err
            return@withContext Pair(false, err)
        }
    }

    /**
     * Uses the session token, or else the token flow's value. With neither, the request goes out
     * with no auth headers; with one, it is sent both as X-Mobile-Token and as a Bearer
     * Authorization header.
     */
    private fun buildAuthenticatedRequest(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "aimon-mobile/1.0")
        
        val activeToken = sessionToken?.takeIf { it.isNotBlank() } ?: _mobileToken.value.takeIf { it.isNotBlank() }
        if (activeToken != null) {
            builder.header("X-Mobile-Token", activeToken)
            builder.header("Authorization", "Bearer $activeToken")
        }
        return builder
    }

    /**
     * Cancelling the old job keeps one loop per instance. Each cycle waits for both fetches before
     * its 3000 ms delay, so cycles are at least 3 s apart plus fetch time. The loop ends when
     * onCleared cancels it.
     */
    fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                refreshAllInternal()
                delay(3000)
            }
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            refreshAllInternal()
        }
    }

    /**
     * Runs the two refreshes one after the other, quotas first, so a slow status call delays the
     * telemetry fetch.
     */
    internal suspend fun refreshAllInternal() {
        fetchQuotasInternal()
        fetchSatelliteTelemetryInternal()
    }

    fun fetchQuotas() {
        viewModelScope.launch {
            fetchQuotasInternal()
        }
    }

    /**
     * Only a 2xx body is parsed, and only a non-null result replaces quotaStatus. Errors and
     * non-2xx replies are logged or ignored, and the last value stays.
     */
    internal suspend fun fetchQuotasInternal() {
        withContext(Dispatchers.IO) {
            var bodyStr: String? = null
            try {
                val req = buildAuthenticatedRequest("$baseUrl/api/status")
                    .get()
                    .build()
                okHttpClient.newCall(req).execute().use { res ->
                    if (res.isSuccessful) {
                        bodyStr = res.body?.string()
                        bodyStr?.let { parseQuotaStatus(it) }?.let { _quotaStatus.value = it }
                    }
                }
            } catch (e: Exception) {
                Log.w("AimonViewModel", "Failed to fetch quotas from $baseUrl: ${e.message}")
            }
        }
    }

    fun fetchSatelliteTelemetry() {
        viewModelScope.launch {
            fetchSatelliteTelemetryInternal()
        }
    }

    /**
     * The two requests fail independently, and a failed one leaves its body null. satelliteStatus
     * is replaced on every call, so a fully failed cycle resets it to the parser's defaults.
     */
    internal suspend fun fetchSatelliteTelemetryInternal() {
        withContext(Dispatchers.IO) {
            var monitorsBody: String? = null
            var overviewBody: String? = null

            // Fetch /api/monitors
            try {
                val reqMon = buildAuthenticatedRequest("$baseUrl/api/monitors")
                    .get()
                    .build()
                okHttpClient.newCall(reqMon).execute().use { res ->
                    if (res.isSuccessful) {
                        monitorsBody = res.body?.string()
                    }
                }
            } catch (e: Exception) {
                Log.w("AimonViewModel", "Failed to fetch /api/monitors from $baseUrl: ${e.message}")
            }

            // Fetch /api/telemetry/overview
            try {
                val reqOv = buildAuthenticatedRequest("$baseUrl/api/telemetry/overview")
                    .get()
                    .build()
                okHttpClient.newCall(reqOv).execute().use { res ->
                    if (res.isSuccessful) {
                        overviewBody = res.body?.string()
                    }
                }
            } catch (e: Exception) {
                Log.w("AimonViewModel", "Failed to fetch /api/telemetry/overview from $baseUrl: ${e.message}")
            }

            _satelliteStatus.value = parseSatelliteTelemetry(monitorsBody, overviewBody)
        }
    }

    /**
     * Gson maps the whole body to QuotaStatus. The raw JSON is then read again to overlay the
     * credit fields under "antigravity", or "ag" when that is absent. This overlay applies only
     * when Gson already produced a non-null antigravity value.
     */
    fun parseQuotaStatus(body: String): QuotaStatus? {
        if (body.isBlank()) return null
        return try {
            val baseQuota = gson.fromJson(body, QuotaStatus::class.java)
            if (baseQuota == null) return null

            val rootElement = JsonParser.parseString(body)
            if (!rootElement.isJsonObject) return baseQuota

            val rootObj = rootElement.asJsonObject
            val agObj = when {
                rootObj.has("antigravity") && rootObj.get("antigravity").isJsonObject -> rootObj.getAsJsonObject("antigravity")
                rootObj.has("ag") && rootObj.get("ag").isJsonObject -> rootObj.getAsJsonObject("ag")
                else -> null
            }

            var updatedAg = baseQuota.antigravity
            if (agObj != null && updatedAg != null) {
                var pUsed = updatedAg.promptCreditsUsed
                var pLimit = updatedAg.monthlyPromptCredits
                var pAvail = updatedAg.availablePromptCredits
                // In object form, "remaining" wins over "available". Example:
                // {"used":40,"limit":500,"available":460} gives 40, 500 and 460. A bare number
                // such as "promptCredits":120 sets only the available count to 120.
                if (agObj.has("promptCredits") && agObj.get("promptCredits").isJsonObject) {
                    val pc = agObj.getAsJsonObject("promptCredits")
                    if (pc.has("used") && !pc.get("used").isJsonNull) pUsed = pc.get("used").asInt
                    if (pc.has("limit") && !pc.get("limit").isJsonNull) pLimit = pc.get("limit").asInt
                    if (pc.has("remaining") && !pc.get("remaining").isJsonNull) pAvail = pc.get("remaining").asInt
                    else if (pc.has("available") && !pc.get("available").isJsonNull) pAvail = pc.get("available").asInt
                } else if (agObj.has("promptCredits") && agObj.get("promptCredits").isJsonPrimitive) {
                    pAvail = agObj.get("promptCredits").asInt
                }

                var fUsed = updatedAg.flowCreditsUsed
                var fLimit = updatedAg.monthlyFlowCredits
                var fAvail = updatedAg.availableFlowCredits
                // Flow credits use the same rules as prompt credits; a field absent from the JSON
                // keeps the value Gson already parsed.
                if (agObj.has("flowCredits") && agObj.get("flowCredits").isJsonObject) {
                    val fc = agObj.getAsJsonObject("flowCredits")
                    if (fc.has("used") && !fc.get("used").isJsonNull) fUsed = fc.get("used").asInt
                    if (fc.has("limit") && !fc.get("limit").isJsonNull) fLimit = fc.get("limit").asInt
                    if (fc.has("remaining") && !fc.get("remaining").isJsonNull) fAvail = fc.get("remaining").asInt
                    else if (fc.has("available") && !fc.get("available").isJsonNull) fAvail = fc.get("available").asInt
                } else if (agObj.has("flowCredits") && agObj.get("flowCredits").isJsonPrimitive) {
                    fAvail = agObj.get("flowCredits").asInt
                }

                updatedAg = updatedAg.copy(
                    promptCreditsUsed = pUsed,
                    monthlyPromptCredits = pLimit,
                    availablePromptCredits = pAvail,
                    flowCreditsUsed = fUsed,
                    monthlyFlowCredits = fLimit,
                    availableFlowCredits = fAvail
                )
            }

            baseQuota.copy(antigravity = updatedAg)
        } catch (e: Exception) {
            Log.w("AimonViewModel", "Error parsing QuotaStatus: ${e.message}")
            null
        }
    }

    /**
     * The monitors body may be a bare array, or an object with a "monitors" array plus optional
     * per-subsystem objects. The two bodies are parsed separately, so a bad one does not discard
     * the other.
     */
    fun parseSatelliteTelemetry(monitorsBody: String?, overviewBody: String?): SatelliteStatus {
        val discoveredList = mutableListOf<DiscoveredMonitorItem>()
        var meshmon = MeshmonStatus()
        var netmon = NetmonStatus()
        var embdevenv = EmbdevenvStatus()
        var abc80 = Abc80Status()

        if (!monitorsBody.isNullOrBlank()) {
            try {
                val elem = JsonParser.parseString(monitorsBody)
                val listType = object : TypeToken<List<DiscoveredMonitorItem>>() {}.type

                if (elem.isJsonArray) {
                    // A null result from Gson becomes an empty list, so addAll never receives
                    // null.
                    val arr = gson.fromJson<List<DiscoveredMonitorItem>>(elem, listType) ?: emptyList<DiscoveredMonitorItem>()
                    discoveredList.addAll(arr)
                } else if (elem.isJsonObject) {
                    val obj = elem.asJsonObject
                    if (obj.has("monitors") && obj.get("monitors").isJsonArray) {
                        val arr = gson.fromJson<List<DiscoveredMonitorItem>>(obj.getAsJsonArray("monitors"), listType) ?: emptyList<DiscoveredMonitorItem>()
                        discoveredList.addAll(arr)
                    }
                    if (obj.has("meshmon") && obj.get("meshmon").isJsonObject) {
                        // When Gson yields null, the default status object is kept.
                        meshmon = gson.fromJson(obj.getAsJsonObject("meshmon"), MeshmonStatus::class.java) ?: meshmon
                    }
                    if (obj.has("netmon") && obj.get("netmon").isJsonObject) {
                        netmon = gson.fromJson(obj.getAsJsonObject("netmon"), NetmonStatus::class.java) ?: netmon
                    }
                    if (obj.has("embdevenv") && obj.get("embdevenv").isJsonObject) {
                        embdevenv = gson.fromJson(obj.getAsJsonObject("embdevenv"), EmbdevenvStatus::class.java) ?: embdevenv
                    }
                    if (obj.has("abc80") && obj.get("abc80").isJsonObject) {
                        abc80 = gson.fromJson(obj.getAsJsonObject("abc80"), Abc80Status::class.java) ?: abc80
                    }
                }

                // Map discovered entries back to specific statuses
                for (m in discoveredList) {
                    // Matches the subsystem, or the id when the subsystem is blank,
                    // case-insensitively by substring. The first matching branch wins, and later
                    // entries overwrite earlier ones. Example: id "Meshmon-2" becomes "meshmon-2"
                    // and updates meshmon's online, endpoint and lastSeenEpoch only.
                    val sub = m.subsystem?.takeIf { it.isNotBlank() } ?: m.id
                    val subLower = sub.lowercase()
                    
                    if (subLower.contains("meshmon")) {
                        meshmon = meshmon.copy(online = m.online, endpoint = m.endpoint, lastSeenEpoch = m.lastSeenEpoch)
                    } else if (subLower.contains("netmon")) {
                        netmon = netmon.copy(online = m.online, endpoint = m.endpoint, lastSeenEpoch = m.lastSeenEpoch)
                    } else if (subLower.contains("embdevenv")) {
                        embdevenv = embdevenv.copy(online = m.online, endpoint = m.endpoint, lastSeenEpoch = m.lastSeenEpoch)
                    } else if (subLower.contains("abc80") || subLower.contains("abc-80")) {
                        abc80 = abc80.copy(online = m.online, endpoint = m.endpoint, lastSeenEpoch = m.lastSeenEpoch)
                    }
                }
            } catch (e: Exception) {
                Log.w("AimonViewModel", "Error parsing /api/monitors: ${e.message}")
            }
        }

        // Falls back to a default overview when the body is missing or fails to parse.
        var overview = AgentTelemetryOverview()
        if (!overviewBody.isNullOrBlank()) {
            try {
                overview = gson.fromJson(overviewBody, AgentTelemetryOverview::class.java) ?: overview
            } catch (e: Exception) {
                Log.w("AimonViewModel", "Error parsing /api/telemetry/overview: ${e.message}")
            }
        }

        return SatelliteStatus(
            meshmon = meshmon,
            netmon = netmon,
            embdevenv = embdevenv,
            abc80 = abc80,
            monitors = discoveredList,
            overview = overview
        )
    }
}
