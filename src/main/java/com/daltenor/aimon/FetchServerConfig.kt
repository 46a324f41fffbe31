/*
 * Loads the server's /api/config JSON and copies selected fields into Compose MutableState holders
 * that the UI reads. The suspend form makes the blocking OkHttp call and parses the reply, so it
 * must run off the main thread. The scope form launches a coroutine, switches to Dispatchers.IO,
 * calls the suspend form and swallows any exception. Fields missing from the reply leave their
 * holders unchanged. serverCfgLoaded becomes true only when parsing reaches the end of a
 * successful, non-blank reply.
 */
package com.daltenor.aimon

import androidx.compose.runtime.MutableState

import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * Holders are written one by one as fields are read, so an exception partway leaves the earlier
 * ones updated and serverCfgLoaded unchanged.
 */
internal suspend fun fetchServerConfig(
    base: String,
    httpClient: OkHttpClient,
    allowCliNewSessionSpawn: MutableState<Boolean>,
    strictPresenceFdCheck: MutableState<Boolean>,
    dbSizeBytes: MutableState<Long>,
    staleLocksCount: MutableState<Int>,
    serverCfgLoaded: MutableState<Boolean>
) {
    val req = buildServerRequest("$base/api/config").get().build()
    httpClient.newCall(req).execute().use { res ->
        val body = res.body?.string().orEmpty()
        // A non-2xx status or a blank body returns early, leaving every holder, including
        // serverCfgLoaded, as it was.
        if (!res.isSuccessful || body.isBlank()) return
        val root = JsonParser.parseString(body).asJsonObject
        // Settings are accepted either nested under "config" or at the top level of the reply; in
        // both cases "gateway" is looked up inside cfg.
        val cfg = if (root.has("config") && root["config"].isJsonObject) {
            root.getAsJsonObject("config")
        } else root
        val gw = cfg.takeIf { it.has("gateway") && it["gateway"].isJsonObject }
            ?.getAsJsonObject("gateway")
        // storage_stats is read from root, not cfg, so a copy nested under "config" is not seen.
        val stats = root.takeIf { it.has("storage_stats") && it["storage_stats"].isJsonObject }
            ?.getAsJsonObject("storage_stats")
        if (gw != null) {
            // Each flag changes only when its key is present; a JSON null value makes Gson's
            // asBoolean throw, which ends the parse.
            if (gw.has("allow_cli_new_session_spawn")) allowCliNewSessionSpawn.value = gw["allow_cli_new_session_spawn"].asBoolean
            if (gw.has("strict_presence_fd_check")) strictPresenceFdCheck.value = gw["strict_presence_fd_check"].asBoolean
        }
        if (stats != null) {
            // Reported size counts the database file plus its write-ahead log
            val dbSz = stats["database_size_bytes"]?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            val walSz = stats["wal_size_bytes"]?.takeIf { !it.isJsonNull }?.asLong ?: 0L
            // Example: database_size_bytes 1048576 and wal_size_bytes 524288 give 1572864; a
            // missing or null part counts as 0.
            dbSizeBytes.value = dbSz + walSz
        }
        // The lock count is updated only when the key is present and not null; otherwise the
        // previous count stays.
        if (root.has("stale_presence_locks_count") && !root["stale_presence_locks_count"].isJsonNull) {
            staleLocksCount.value = root["stale_presence_locks_count"].asInt
        }
        serverCfgLoaded.value = true
    }
}

/** The form the Refresh button calls: reloads the config off the main thread. */
internal fun fetchServerConfig(
    scope: CoroutineScope,
    base: String,
    httpClient: OkHttpClient,
    allowCliNewSessionSpawn: MutableState<Boolean>,
    strictPresenceFdCheck: MutableState<Boolean>,
    dbSizeBytes: MutableState<Long>,
    staleLocksCount: MutableState<Int>,
    serverCfgLoaded: MutableState<Boolean>
) {
    scope.launch {
        // Network errors and JSON parse errors both end here, so a failed refresh changes nothing
        // beyond fields already written before the failure.
        try {
            withContext(Dispatchers.IO) {
                fetchServerConfig(base, httpClient, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded)
            }
        } catch (e: Exception) {
            // Server unreachable: keep the current values
        }
    }
}
