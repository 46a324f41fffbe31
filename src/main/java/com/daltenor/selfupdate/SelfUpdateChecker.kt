package com.daltenor.selfupdate

import android.content.Context
import dev.fenvomex.antimatter.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the update manifest at [manifestUrl] (a directory URL gets "version.json" appended) and
 * compares it with the installed version.
 */
class SelfUpdateChecker(
    private val context: Context,
    private val manifestUrl: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) {

    /** Available when the manifest's versionCode is above the installed one, else UpToDate; Error on any failure. */
    suspend fun checkForUpdate(): UpdateState = try {
        val manifest = fetchManifest()
        val installedVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        if (manifest.isNewerThan(installedVersionCode)) {
            UpdateState.Available(manifest)
        } else {
            UpdateState.UpToDate(manifest)
        }
    } catch (throwable: Exception) {
        UpdateState.Error(throwable.message ?: "Failed to check for updates")
    }

    /**
     * Downloads and parses the manifest for this app's id; a catalogue without an entry for it,
     * a non-200 answer or an invalid manifest throws.
     */
    suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        val url = UpdateManifest.normalizeManifestUrl(manifestUrl)
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.useCaches = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP $code fetching update manifest from $url")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            UpdateManifest.fromJson(body, manifestUrl, targetApplicationId = BuildConfig.APPLICATION_ID)
        } finally {
            conn.disconnect()
        }
    }
}
