package com.daltenor.selfupdate

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads APK files with integrity verification and cache management.
 *
 * Uses [HttpURLConnection] to stream the APK to a temporary file while
 * computing SHA-256 in a single pass. On SHA-256 match the file is moved
 * to a stable cache path; on mismatch it is discarded.
 *
 * The cache directory holds at most one APK — any other files in it are
 * deleted on each download call.
 */
class ApkDownloader(
    private val cacheRootDir: File,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) {

    /**
     * A dedicated subfolder, since each download deletes every other file in this directory.
     */
    constructor(context: Context) : this(File(context.cacheDir, "selfupdate"))

    /**
     * Downloads an APK described by [manifest] into cache and verifies SHA-256.
     *
     * @param manifest       Manifest describing APK URL, expected SHA-256, version.
     * @param forceRedownload If true, any existing cached APK for the same
     *                        version is deleted and re-downloaded.
     * @param onProgress     Callback invoked on Dispatchers.IO with (downloaded, total).
     *                       Called once per chunk read from the network.
     * @return               [File] pointing at the verified cached APK.
     * @throws SecurityException       when SHA-256 mismatches.
     * @throws java.io.IOException     on network / disk errors.
     */
    suspend fun downloadAndVerify(
        manifest: UpdateManifest,
        forceRedownload: Boolean = false,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        if (!cacheRootDir.exists()) cacheRootDir.mkdirs()

        // Example: applicationId "a.b" with versionCode 7 gives "a.b-7.apk" and "a.b-7.apk.part".
        val targetName = "${manifest.applicationId}-${manifest.versionCode}.apk"
        // The cleanup below also deletes any leftover .part file, so a download always starts from
        // zero bytes.
        val partName = "${targetName}.part"
        val cachedFile = File(cacheRootDir, targetName)
        val partFile = File(cacheRootDir, partName)

        // Only keep one APK: clean any other file.
        cacheRootDir.listFiles()?.forEach { file ->
            if (file.name != targetName) file.delete()
        }

        if (forceRedownload && cachedFile.exists()) {
            cachedFile.delete()
        }

        // Short-circuit: cached file with matching SHA-256 means we already have it.
        if (!forceRedownload && cachedFile.exists() && cachedFile.length() > 0L) {
            // A cached file is returned only if its hash still matches; otherwise it is deleted
            // and downloaded again.
            val hash = computeSha256(cachedFile)
            if (hash.equals(manifest.sha256.trim(), ignoreCase = true)) {
                // Reports one completed progress step so callers see 100% without any network
                // transfer.
                onProgress(cachedFile.length(), cachedFile.length())
                return@withContext cachedFile
            } else {
                cachedFile.delete()
            }
        }

        val conn = URL(manifest.apkUrl).openConnection() as HttpURLConnection
        val digest = MessageDigest.getInstance("SHA-256")
        var totalRead = 0L
        try {
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs

            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP $code downloading APK from ${manifest.apkUrl}")
            }
            // Content-Length is -1 when unknown; then the manifest size becomes the progress
            // total.
            val totalBytes = conn.contentLengthLong.takeIf { it > 0 } ?: manifest.sizeBytes

            conn.inputStream.use { input ->
                FileOutputStream(partFile).use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        // Hashing the bytes as they are written avoids a second read of the file.
                        digest.update(buf, 0, n)
                        totalRead += n
                        onProgress(totalRead, totalBytes)
                    }
                    out.flush()
                }
            }

            // Lowercase hex; the expected value is trimmed and lowercased to match.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            val expected = manifest.sha256.trim().lowercase()
            if (actualHash != expected) {
                if (partFile.exists()) partFile.delete()
                throw SecurityException(
                    "SHA-256 mismatch: expected $expected, computed $actualHash"
                )
            }

            // Rename .part to the stable cached name, falling back to a copy.
            if (!partFile.renameTo(cachedFile)) {
                // Copy fallback when renameTo returns false; overwrite replaces any existing
                // target.
                partFile.copyTo(cachedFile, overwrite = true)
                partFile.delete()
            }
            cachedFile
        } catch (t: Throwable) {
            // Catches Throwable, including coroutine cancellation, so the partial file is removed
            // before rethrowing.
            if (partFile.exists()) partFile.delete()
            throw t
        } finally {
            conn.disconnect()
        }
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
