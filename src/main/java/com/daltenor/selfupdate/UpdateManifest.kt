/*
 * Turns an update-catalog JSON document into an immutable manifest for one installable APK, plus
 * an optional "latest" build that can be used for a reinstall. fromJson picks the application
 * entry either from an "apps" map or from the root object. It then validates the required fields,
 * resolves relative APK URLs against the normalized manifestUrl argument and builds the data
 * class. isNewerThan compares version codes for the update decision, and toReinstallManifest swaps
 * the latest-build download fields into a copy.
 */
package com.daltenor.selfupdate

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

data class UpdateManifest(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long = -1,
    val minSdk: Int = 24,
    val targetSdk: Int = 35,
    val slug: String = "",
    val title: String = "",
    val pageUrl: String = "",
    val publishedAt: String = "",
    val releaseNotes: String = "",
    val latestApkUrl: String = "",
    val latestSha256: String = "",
    val latestSizeBytes: Long = 0,
    val latestPublishedAt: String = ""
) {

    /**
     * The comparison is strict, so a manifest with the same versionCode as the installed one is
     * not reported as newer.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean =
        versionCode > installedVersionCode

    /**
     * Моментальный откат: возвращает манифест на Latest APK из master-каталога.
     * Если Latest отсутствует в каталоге - возвращает this.
     */
    fun toReinstallManifest(): UpdateManifest {
        // The latest block is used only when it has a non-blank URL and a 64-character checksum;
        // otherwise the unchanged manifest comes back.
        if (latestApkUrl.isBlank() || latestSha256.length != 64) return this
        val normLatestSha = latestSha256.lowercase()
        // latestSizeBytes is 0 when the latest block lacks a size, so any non-positive value falls
        // back to the main size; for example, latest 0 with sizeBytes 1048576 gives 1048576.
        val effectiveSize = if (latestSizeBytes > 0) latestSizeBytes else sizeBytes
        // Only the URL, checksum, size and date change; versionCode, versionName and the other
        // fields stay those of the main entry.
        return copy(
            apkUrl = latestApkUrl,
            sha256 = normLatestSha,
            sizeBytes = effectiveSize,
            publishedAt = latestPublishedAt.ifBlank { publishedAt }
        )
    }

    companion object {

        /**
         * Anchored and lowercase-only; fromJson lowercases the checksum before matching, so
         * uppercase hex in the JSON still passes.
         */
        private val SHA256_HEX_REGEX = Regex("^[0-9a-f]{64}$")

        const val DEFAULT_MANIFEST_URL = "https://www.updates.example/software/android/"

        /**
         * Trims, then maps empty input to the default version.json, and a value ending in "/" gets
         * "version.json" appended. Anything else is returned unchanged. The result serves as the
         * base for resolving relative APK paths.
         */
        fun normalizeManifestUrl(url: String): String {
            val value = url.trim()
            if (value.isEmpty()) return "https://www.updates.example/software/android/version.json"
            return if (value.endsWith("/")) "${value}version.json" else value
        }

        /**
         * Removes one trailing ".debug", so "com.a.app.debug" becomes "com.a.app" and a debug
         * build matches its release entry.
         */
        fun normalizeApplicationId(appId: String): String =
            appId.trim().removeSuffix(".debug")

        /**
         * Парсит JSON картотеки обновлений. Поддерживает master-режим:
         * ищет appId в блоке apps{}; если appId пуст и в apps ровно одно приложение - берет его.
         */
        @Throws(URISyntaxException::class, JSONException::class)
        fun fromJson(
            jsonString: String,
            manifestUrl: String = DEFAULT_MANIFEST_URL,
            targetApplicationId: String = ""
        ): UpdateManifest {
            val root = JSONObject(jsonString)
            val targetNorm = normalizeApplicationId(targetApplicationId)

            val appObj = when {
                // An "apps" key that is not a JSON object is ignored, and the root is read as a
                // single-application manifest.
                root.has("apps") && root.optJSONObject("apps") != null -> {
                    val appsObj = root.getJSONObject("apps")
                    when {
                        // The exact trimmed id is tried before the normalized one, so the catalog
                        // may key an entry by either form.
                        targetApplicationId.trim().isNotEmpty() && appsObj.has(targetApplicationId.trim()) ->
                            appsObj.getJSONObject(targetApplicationId.trim())
                        targetNorm.isNotEmpty() && appsObj.has(targetNorm) ->
                            appsObj.getJSONObject(targetNorm)
                        // Auto-selection needs a blank target; a non-blank target that is not
                        // found throws even when only one entry exists.
                        targetApplicationId.isBlank() && appsObj.length() == 1 -> {
                            val onlyKey = appsObj.keys().next()
                            appsObj.getJSONObject(onlyKey)
                        }
                        else -> throw IllegalArgumentException(
                            "Application '$targetApplicationId' not found in master update catalog"
                        )
                    }
                }
                else -> root
            }

            val applicationId = run {
                if (!appObj.has("applicationId")) return@run ""
                appObj.getString("applicationId").trim()
            }
            require(applicationId.isNotEmpty()) { "Missing or empty applicationId in update manifest" }
            val applicationIdNorm = normalizeApplicationId(applicationId)
            // An empty target skips this check; otherwise both ids are compared after ".debug"
            // removal.
            require(targetNorm.isEmpty() || targetNorm == applicationIdNorm) {
                "Package ID mismatch: expected $targetNorm, got $applicationIdNorm"
            }

            val versionCode = if (!appObj.has("versionCode")) {
                throw IllegalArgumentException("Missing versionCode in update manifest")
            } else {
                // getLong throws JSONException when the value is not numeric.
                appObj.getLong("versionCode")
            }
            require(versionCode > 0) { "versionCode must be greater than 0, got $versionCode" }

            val versionName = when {
                !appObj.has("versionName") -> ""
                else -> appObj.getString("versionName").trim()
            }
            require(versionName.isNotEmpty()) { "Missing or empty versionName in update manifest" }

            val apkUrlRaw = when {
                !appObj.has("apkUrl") -> ""
                else -> appObj.getString("apkUrl").trim()
            }
            require(apkUrlRaw.isNotEmpty()) { "Missing or empty apkUrl in update manifest" }

            // Absolute http(s) URLs are kept as given. Relative ones resolve against the
            // normalized manifest URL, so base ".../android/version.json" plus "app.apk" gives
            // ".../android/app.apk".
            val apkUrl = if (apkUrlRaw.startsWith("http://", ignoreCase = true) ||
                apkUrlRaw.startsWith("https://", ignoreCase = true)
            ) {
                apkUrlRaw
            } else {
                URI(normalizeManifestUrl(manifestUrl)).resolve(apkUrlRaw).toString()
            }

            val sha256 = when {
                !appObj.has("sha256") -> ""
                else -> appObj.getString("sha256").trim().lowercase()
            }
            // A missing checksum becomes "" and fails the regex, raising IllegalArgumentException.
            require(SHA256_HEX_REGEX.matches(sha256)) { "Invalid sha256 checksum in update manifest: '$sha256'" }

            // Optional fields take the same defaults as the constructor.
            val sizeBytes = appObj.optLong("sizeBytes", -1)
            val minSdk = appObj.optInt("minSdk", 24)
            val targetSdk = appObj.optInt("targetSdk", 35)
            val slug = appObj.optString("slug", "")
            val title = appObj.optString("title", "")
            val pageUrl = appObj.optString("pageUrl", "")
            val publishedAt = appObj.optString("publishedAt", "")
            val releaseNotes = appObj.optString("releaseNotes", "")

            // Блок с версией Latest
            val latestObj = appObj.optJSONObject("latest")
            // "apkUrl" is preferred and "packageUrl" is the fallback; with no latest block every
            // latest field ends up empty or 0.
            val latestApkUrlRaw = latestObj?.optString("apkUrl")?.trim().orEmpty()
                .ifBlank { latestObj?.optString("packageUrl")?.trim().orEmpty() }
            val latestApkUrl = if (latestApkUrlRaw.isNotBlank() &&
                !latestApkUrlRaw.startsWith("http://", ignoreCase = true) &&
                !latestApkUrlRaw.startsWith("https://", ignoreCase = true)
            ) {
                URI(normalizeManifestUrl(manifestUrl)).resolve(latestApkUrlRaw).toString()
            } else latestApkUrlRaw
            // The latest checksum is not validated here; toReinstallManifest applies its length
            // check before using it.
            val latestSha256 = latestObj?.optString("sha256", "")?.trim()?.lowercase().orEmpty()
            val latestSizeBytes = latestObj?.optLong("sizeBytes", 0) ?: 0L
            val latestPublishedAt = latestObj?.optString("publishedAt", "")?.trim().orEmpty()

            // The stored applicationId is the normalized form, without ".debug".
            return UpdateManifest(
                applicationId = applicationIdNorm,
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                sha256 = sha256,
                sizeBytes = sizeBytes,
                minSdk = minSdk,
                targetSdk = targetSdk,
                slug = slug,
                title = title,
                pageUrl = pageUrl,
                publishedAt = publishedAt,
                releaseNotes = releaseNotes,
                latestApkUrl = latestApkUrl,
                latestSha256 = latestSha256,
                latestSizeBytes = latestSizeBytes,
                latestPublishedAt = latestPublishedAt
            )
        }
    }

}
