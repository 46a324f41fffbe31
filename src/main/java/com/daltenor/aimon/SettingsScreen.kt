/*
 * Renders the settings screen as one scrolling column of sections, fed by preference flows from
 * AimonAppPreferences, the optional self-update controller's state and a crash-log flag. Server
 * settings live in local Compose state that is loaded from and written to the server's HTTP API.
 * Each call resolves a base URL and builds its request with buildServerRequest, which adds the
 * user agent and token headers. Saving a config patch or pruning telemetry reloads the config
 * afterwards, so the shown values follow the server's. SettingsToggleRow is a shared icon, text
 * and switch row.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.daltenor.selfupdate.SelfUpdateController
import com.daltenor.selfupdate.UpdateState
import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no preference values itself: they are read from flows, and the callbacks hand QR scanning,
 * disconnecting and default-model changes to the caller. onDefaultModelChanged does nothing unless
 * the caller supplies it.
 */
@Composable
fun SettingsScreen(
    savedUrl: String?,
    activeConversationId: String?,
    updateController: SelfUpdateController? = null,
    onScanQRClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onDefaultModelChanged: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on context, so the manager is built again only when the context instance changes.
    val notifManager = remember(context) { AimonNotificationManager(context) }
    // Runs once when the screen enters composition, after the first frame is composed, so the
    // collectors below start from whatever values the flows already hold.
    LaunchedEffect(Unit) { AimonAppPreferences.init(context) }
    val notificationsEnabled        by AimonAppPreferences.notificationsEnabled.collectAsState()
    val soundEnabled                by AimonAppPreferences.soundEnabled.collectAsState()
    val vibrationEnabled            by AimonAppPreferences.vibrationEnabled.collectAsState()
        val defaultModelId              by AimonAppPreferences.defaultModelId.collectAsState()
        val biometricLockEnabled        by AimonAppPreferences.biometricLockEnabled.collectAsState()
        val antigravitySessionsEnabled  by AimonAppPreferences.antigravitySessionsEnabled.collectAsState()
        val claudeSessionsEnabled       by AimonAppPreferences.claudeSessionsEnabled.collectAsState()
        val cursorSessionsEnabled       by AimonAppPreferences.cursorSessionsEnabled.collectAsState()
        val antigravityNotificationsEnabled  by AimonAppPreferences.antigravityNotificationsEnabled.collectAsState()
        val claudeNotificationsEnabled       by AimonAppPreferences.claudeNotificationsEnabled.collectAsState()
        val cursorNotificationsEnabled       by AimonAppPreferences.cursorNotificationsEnabled.collectAsState()
        val autoApproveMobileTools      by AimonAppPreferences.autoApproveMobileTools.collectAsState()
        val sessionCutoffHours          by AimonAppPreferences.sessionCutoffHours.collectAsState()
        val defaultProvider             by AimonAppPreferences.defaultProvider.collectAsState()
        val defaultClaudeModelId        by AimonAppPreferences.defaultClaudeModelId.collectAsState()
        val defaultCursorModelId        by AimonAppPreferences.defaultCursorModelId.collectAsState()

    // With no controller, the update section always sees Idle.
    val updateState: UpdateState = updateController?.state?.collectAsState()?.value ?: UpdateState.Idle

    // Checked only when first remembered; afterwards it changes only through the callback given to
    // the device section.
    var hasCrashLogs by remember { mutableStateOf(LocalCrashHandler.hasUnsentLogs(context)) }

    // ── Server config state ──────────────────────────────────────────────────
    val coroutineScope = rememberCoroutineScope()
    // Bypasses any system proxy and fails fast: 5 seconds to connect and 15 seconds to read, so an
    // unreachable server ends in the catch blocks below.
    val httpClient = remember { OkHttpClient.Builder().proxy(Proxy.NO_PROXY).connectTimeout(5, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build() }
    val gson = remember { Gson() }
    // These defaults are what the server section shows until a fetch succeeds; serverCfgLoaded
    // stays false until then.
    var serverCfgLoaded by remember { mutableStateOf(false) }
    var serverCfgBusy by remember { mutableStateOf(false) }
    var allowCliNewSessionSpawn by remember { mutableStateOf(true) }
    var strictPresenceFdCheck by remember { mutableStateOf(true) }
    var dbSizeBytes by remember { mutableStateOf(0L) }
    var staleLocksCount by remember { mutableStateOf(0) }
    var serverStatusMsg by remember { mutableStateOf<String?>(null) }

    /**
     * Resolve the best available base URL: savedUrl first, then the live
     * currentBaseUrl from discovery.
     */
    fun resolveServerBaseUrl(): String? =
        (savedUrl?.takeIf { it.isNotBlank() } ?: AimonViewModel.currentBaseUrl.takeIf { it.isNotBlank() })?.trimEnd('/')

    // Loads the server config in the background and copies known keys into local state; any
    // failure leaves the current values unchanged.
    fun fetchServerConfig() {
        val base = resolveServerBaseUrl() ?: return
        coroutineScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val request = buildServerRequest("$base/api/config").get().build()
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use
                        // An empty or non-JSON body makes JSONObject throw, and the catch below
                        // then keeps all current values.
                        val json = JSONObject(response.body?.string().orEmpty())
                        // Each current value serves as the fallback, so a key missing from the
                        // response leaves that setting as it was.
                        allowCliNewSessionSpawn = json.optBoolean("allowCliNewSessionSpawn", allowCliNewSessionSpawn)
                        strictPresenceFdCheck = json.optBoolean("strictPresenceFdCheck", strictPresenceFdCheck)
                        dbSizeBytes = json.optLong("dbSizeBytes", dbSizeBytes)
                        staleLocksCount = json.optInt("staleLocksCount", staleLocksCount)
                        // Set only after a successful response has been parsed; a non-success
                        // status returns from use earlier and skips this.
                        serverCfgLoaded = true
                    }
                }
            } catch (e: Exception) {
                // Server unreachable: keep the current values
            }
        }
    }

    // Sends the patch nested under a "gateway" key; a null patch sends an empty gateway object.
    fun updateServerConfigPatch(gatewayPatch: Map<String, Any>? = null) {
        val base = resolveServerBaseUrl() ?: return
        coroutineScope.launch {
            serverCfgBusy = true
            try {
                withContext(Dispatchers.IO) {
                    // For example, a patch of {flag: true} is sent as {"gateway":{"flag":true}}.
                    val body = gson.toJson(mapOf("gateway" to (gatewayPatch ?: emptyMap<String, Any>())))
                        .toRequestBody("application/json".toMediaType())
                    val request = buildServerRequest("$base/api/config").patch(body).build()
                    httpClient.newCall(request).execute().use { response ->
                        serverStatusMsg = if (response.isSuccessful) "Saved" else "Error: HTTP ${response.code}"
                    }
                }
                // Reached after any HTTP response, including errors, but skipped when the call
                // throws; it starts its own coroutine, so busy is cleared before the reload ends.
                fetchServerConfig()
            } catch (e: Exception) {
                serverStatusMsg = "Error: " + e.message
            } finally {
                // Runs on success and on failure, so the busy flag cannot stay set after an
                // exception.
                serverCfgBusy = false
            }
        }
    }

    // Posts an empty JSON object to the prune endpoint, then reloads the config so fields such as
    // the database size can reflect the prune.
    fun pruneServerTelemetry() {
        val base = resolveServerBaseUrl() ?: return
        coroutineScope.launch {
            serverCfgBusy = true
            try {
                withContext(Dispatchers.IO) {
                    // The body is an empty JSON object, "{}".
                    val body = gson.toJson(emptyMap<String, Any>())
                        .toRequestBody("application/json".toMediaType())
                    val request = buildServerRequest("$base/api/telemetry/prune").post(body).build()
                    httpClient.newCall(request).execute().use { response ->
                        serverStatusMsg = if (response.isSuccessful) "Telemetry pruned" else "Prune error: HTTP ${response.code}"
                    }
                }
                // As with saving, the reload happens after any response but not after an
                // exception.
                fetchServerConfig()
            } catch (e: Exception) {
                serverStatusMsg = "Prune error: " + e.message
            } finally {
                serverCfgBusy = false
            }
        }
    }

    val currentMobileToken = AimonViewModel.currentMobileToken // Observe token

    // A new saved URL or token cancels and restarts this effect, which refetches the config with
    // the new address or credentials.
    LaunchedEffect(savedUrl, currentMobileToken) {
        fetchServerConfig()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("Settings", style = MaterialTheme.typography.titleLarge, color = Color.White)
        }

        
        item {
            notificationSettingsItem(context, notifManager, notificationsEnabled, soundEnabled, vibrationEnabled, activeConversationId)
        }

        // ── Sessions ──────────────────────────────────────────────────────────
        item {
            sessionSettingsItem(
                context,
                sessionCutoffHours,
                antigravitySessionsEnabled,
                claudeSessionsEnabled,
                cursorSessionsEnabled,
                antigravityNotificationsEnabled,
                claudeNotificationsEnabled,
                cursorNotificationsEnabled,
                autoApproveMobileTools
            )
        }


        // ── App Update ────────────────────────────────────────────────────────────
        item {
            updateSettingsItem(updateState, updateController)
        }

        item {
            defaultModelSettingsItem(context, defaultProvider, onDefaultModelChanged, defaultModelId, defaultClaudeModelId, defaultCursorModelId)
        }

        item {
            // The trailing lambda lets the device section set or clear the crash-log flag that
            // decides whether it offers unsent logs.
            deviceSettingsItem(context, savedUrl, biometricLockEnabled, onScanQRClick, onDisconnectClick, hasCrashLogs) { hasCrashLogs = it }
        }

        // ── Server Configuration ─────────────────────────────────────────────
        item {
            // The two setters change only local state; the server sees a change only when the
            // patch lambda is called, and the prune lambda triggers the telemetry endpoint.
            serverSettingsItem(
                savedUrl, coroutineScope, gson, httpClient, dbSizeBytes, serverCfgLoaded, staleLocksCount, serverStatusMsg, allowCliNewSessionSpawn, serverCfgBusy, strictPresenceFdCheck,
                { allowCliNewSessionSpawn = it },
                { strictPresenceFdCheck = it },
                { patch: Map<String, Any>? -> updateServerConfigPatch(patch) },
                { pruneServerTelemetry() }
            )

        }
    }
}


/**
 * Build an OkHttp [Request.Builder] with the standard gateway headers,
 * including X-Mobile-Token and Authorization when a mobile token is set.
 */
internal fun buildServerRequest(url: String): Request.Builder =
    Request.Builder()
        .url(url)
        .header("User-Agent", "aimon-mobile/1.0")
        .apply {
            // Read each time a builder is made, so every request carries the token current at that
            // moment.
            val tok = AimonViewModel.currentMobileToken
            // With a blank token only the User-Agent header is set, and the request goes out
            // without credentials.
            if (tok.isNotBlank()) {
                header("X-Mobile-Token", tok)
                header("Authorization", "Bearer $tok")
            }
        }

/**
 * A stateless row: checked comes from the caller, and a switch change is passed to onCheckedChange
 * without updating anything here.
 */
@Composable
fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight gives the icon and text all width the switch does not need, keeping the
        // switch at the right edge; the end padding keeps long text clear of it.
        Row(modifier = Modifier.weight(1f).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // No content description, so screen readers skip the icon and read the title text; the
            // tint shows the on or off state.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (checked) Color(0xFF38BDF8) else Color(0xFF6B7280),
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                Text(subtitle, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFF38BDF8),
                uncheckedThumbColor = Color(0xFF9CA3AF),
                uncheckedTrackColor = Color(0xFF1F2937)
            )
        )
    }
}
