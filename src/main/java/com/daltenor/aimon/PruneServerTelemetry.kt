/*
 * Asks the server to prune telemetry, clear stale locks and vacuum, then reports the outcome in
 * serverStatusMsg. The suspend form posts the JSON request and writes the message from the reply.
 * The scope form raises serverCfgBusy and runs the prune followed by fetchServerConfig on
 * Dispatchers.IO, so the new database size and lock count are loaded after pruning. It lowers the
 * flag in finally.
 */
package com.daltenor.aimon

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun pruneServerTelemetry(
    base: String,
    gson: Gson,
    httpClient: OkHttpClient,
    serverStatusMsg: MutableState<String?>
) {
    // All three operations are always requested; Gson serializes the map as
    // {"prune_telemetry":true,"prune_stale_locks":true,"vacuum":true}.
    val payload = mapOf("prune_telemetry" to true, "prune_stale_locks" to true, "vacuum" to true)
    val req = buildServerRequest("$base/api/telemetry/prune")
        .post(
            gson.toJson(payload)
                .toRequestBody("application/json".toMediaType())
        ).build()
    httpClient.newCall(req).execute().use { res ->
        val body = res.body?.string().orEmpty()
        // A successful reply with a blank body also takes the else branch, giving "Prune failed
        // (HTTP 200)".
        if (res.isSuccessful && body.isNotBlank()) {
            val root = JsonParser.parseString(body).asJsonObject
            val bytes = root.get("reclaimed_bytes")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            // Example: reclaimed_bytes 5242880 divided by 1048576 gives "5.00 MB"; a missing or
            // null value gives "0.00 MB". format uses the default locale, so the decimal separator
            // can differ.
            serverStatusMsg.value = "Pruned telemetry DB (reclaimed ${"%.2f".format(bytes / (1024.0 * 1024.0))} MB)"
        } else {
            serverStatusMsg.value = "Prune failed (HTTP ${res.code})"
        }
    }
}

/** The form the Prune button calls: prunes off the main thread with the busy flag up, then reloads the config. */
internal fun pruneServerTelemetry(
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
    serverCfgLoaded: MutableState<Boolean>
) {
    scope.launch {
        serverCfgBusy.value = true
        try {
            withContext(Dispatchers.IO) {
                // The config reload runs only after the prune returns; if the prune throws, the
                // reload is skipped and the catch below sets the message.
                pruneServerTelemetry(base, gson, httpClient, serverStatusMsg)
                fetchServerConfig(base, httpClient, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded)
            }
        } catch (e: Exception) {
            // An exception replaces any earlier status message; a null exception message yields
            // "Prune error: null".
            serverStatusMsg.value = "Prune error: " + e.message
        } finally {
            // finally lowers the busy flag after success, failure or cancellation alike.
            serverCfgBusy.value = false
        }
    }
}
