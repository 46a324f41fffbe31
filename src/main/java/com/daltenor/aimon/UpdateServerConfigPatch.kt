/*
 * Sends a gateway settings patch to the server's config endpoint and reports the outcome through a
 * shared status message. The coroutine form raises a busy flag and runs the save, then a config
 * reload, on the IO dispatcher. It lowers the flag in finally, whether or not either step throws.
 * The suspend form makes a blocking HTTP call, so its caller moves it off the main thread.
 */
package com.daltenor.aimon

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/** POST partial gateway patch to the running server (writes to aimon.cfg). **/
internal suspend fun updateServerConfigPatch(
    gatewayPatch: Map<String, Any>?,
    gson: Gson,
    base: String,
    httpClient: OkHttpClient,
    serverStatusMsg: MutableState<String?>
) {
    val payload = mutableMapOf<String, Any>()
    // A null patch still posts an empty JSON object, "{}".
    gatewayPatch?.let { payload["gateway"] = it }
    val bodyStr = gson.toJson(payload)
    val req = buildServerRequest("$base/api/config")
        .post(bodyStr.toRequestBody("application/json".toMediaType()))
        .build()
    // use closes the response on both branches.
    httpClient.newCall(req).execute().use { res ->
        if (res.isSuccessful) {
            serverStatusMsg.value = "Saved to aimon.cfg"
        } else {
            // A non-2xx reply does not throw; a 500 shows "Save failed (HTTP 500)".
            serverStatusMsg.value = "Save failed (HTTP ${res.code})"
        }
    }
}

/**
 * The form the settings toggles call: saves the patch off the main thread with the busy flag up,
 * then reloads the config so the card shows what the server kept.
 */
internal fun updateServerConfigPatch(
    scope: CoroutineScope,
    base: String,
    serverCfgBusy: MutableState<Boolean>,
    gson: Gson,
    httpClient: OkHttpClient,
    serverStatusMsg: MutableState<String?>,
    allowCliNewSessionSpawn: MutableState<Boolean>,
    strictPresenceFdCheck: MutableState<Boolean>,
    dbSizeBytes: MutableState<Long>,
    staleLocksCount: MutableState<Int>,
    serverCfgLoaded: MutableState<Boolean>,
    gatewayPatch: Map<String, Any>?
) {
    scope.launch {
        serverCfgBusy.value = true
        try {
            withContext(Dispatchers.IO) {
                updateServerConfigPatch(gatewayPatch, gson, base, httpClient, serverStatusMsg)
                // The reload follows any HTTP status, but is skipped if the save throws.
                fetchServerConfig(base, httpClient, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded)
            }
        } catch (e: Exception) {
            // A null message reads "Error: null".
            serverStatusMsg.value = "Error: " + e.message
        } finally {
            serverCfgBusy.value = false
        }
    }
}
