/*
 * Exercises SelfUpdateController and SelfUpdateChecker against a MockWebServer that serves a
 * manifest and a 40,000-byte APK under /android/. The controller runs its coroutines on
 * Dispatchers.Main, which is the main looper here. await therefore idles that looper in a loop
 * until the state flow reaches the wanted UpdateState subtype, or fails after 10 s. Install
 * results reach InstallResultReceiver as explicit broadcasts. The shadow package manager's install
 * permission switch decides between PermissionRequired and installing, and the installer's session
 * count shows whether an install was started. The dispatcher reads manifestJson on each request,
 * so a test can change the manifest before the next check.
 */
package com.daltenor.selfupdate

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Deterministic content, and 374 hashes it, so a manifest can carry the APK's correct hash.
     */
    private val apk = ByteArray(40_000) { (it * 31).toByte() }
    /**
     * Lowercase hex with two digits per byte, 64 characters in all, the form the manifest's sha256
     * takes.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Version 10400 with the correct hash; a test that wants another manifest replaces it before
     * its first check.
     */
    private var manifestJson = manifest(10400, apkSha)
    private var apkRequests = 0
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Dispatches on the path alone, so any other path gets 404, including the /nowhere/
            // manifest used in the third test.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/android/version.json" -> MockResponse().setBody(manifestJson)
                "/android/aimon-1.4.0.apk" -> MockResponse().setBody(Buffer().write(apk)).also { apkRequests++ }
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    /**
     * The base URL ending in /android/. The checker appends version.json to it, as the 404 message
     * below shows, and the manifest's relative apkUrl resolves against it.
     */
    private val url = server.url("/android/").toString()
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; tearDown cancels the
     * scope before the server stops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val controller = SelfUpdateController(app, scope, url)

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    /**
     * Only versionCode and the hash vary. The name stays 1.4.0 and sizeBytes is always the real
     * APK size.
     */
    private fun manifest(versionCode: Long, sha: String) = """{"applicationId":"com.daltenor.aimon.debug",
        "versionCode":$versionCode,"versionName":"1.4.0","apkUrl":"aimon-1.4.0.apk","sha256":"$sha",
        "sizeBytes":${apk.size},"releaseNotes":"Faster sync"}"""

    /**
     * Reified, so the "is T" check works at run time. Each pass asserts the deadline first, so a
     * stuck state fails with its value in the message. It then idles the main looper to run queued
     * work, and sleeps to give the server thread time.
     */
    private inline fun <reified T : UpdateState> await(): T {
        val end = System.currentTimeMillis() + 10_000
        while (controller.state.value !is T) {
            assertTrue("stuck at ${controller.state.value}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return controller.state.value as T
    }

    /**
     * An explicit broadcast carrying EXTRA_STATUS, with any further extras added by the lambda;
     * idling the main looper delivers it to the receiver before the call returns.
     */
    private fun installStatus(status: Int, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts the sessions on the package installer; it becomes 1 once the controller has opened
     * one for the APK.
     */
    private fun sessionCount() = app.packageManager.packageInstaller.allSessions.size

    @Test
    fun availableUpdateIsDownloadedVerifiedAndInstalled() {
        // Granted up front, so the install goes straight on without stopping at
        // PermissionRequired.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.checkForUpdates()
        val available = await<UpdateState.Available>()
        assertEquals(10400L, available.manifest.versionCode)
        // The relative apkUrl "aimon-1.4.0.apk" comes back resolved against the base URL.
        assertEquals(url + "aimon-1.4.0.apk", available.manifest.apkUrl)

        controller.downloadAndInstall()
        assertEquals(10400L, await<UpdateState.Installing>().manifest.versionCode)
        // The download lands under cacheDir/selfupdate, named from the package and the version
        // code, 10400 here, and holds the same bytes the server sent.
        assertArrayEquals(apk, File(app.cacheDir, "selfupdate/com.daltenor.aimon-10400.apk").readBytes())
        assertEquals(1, sessionCount())
        // The committed session reports to the receiver.
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == InstallResultReceiver::class.java.name })

        // The installer asks the user to confirm: its screen is started.
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        // The intent passed in EXTRA_INTENT is started as an activity, which is the installer's
        // confirmation screen.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        installStatus(PackageInstaller.STATUS_SUCCESS)
        // On success the state becomes UpToDate and carries the manifest that was installed.
        assertEquals(10400L, await<UpdateState.UpToDate>().remoteManifest?.versionCode)
    }

    @Test
    fun wrongHashEndsInErrorThatRetriesTheSameManifest() {
        // A well-formed 64-character hash that does not match the APK.
        manifestJson = manifest(10400, "ab".repeat(32))
        controller.checkForUpdates()
        await<UpdateState.Available>()
        controller.downloadAndInstall()
        val error = await<UpdateState.Error>()
        // The download fails the hash check. The error keeps the manifest for a retry, deletes the
        // downloaded file and never opens a session.
        assertTrue(error.message, error.message.startsWith("SHA-256 mismatch"))
        assertEquals(10400L, error.recoverableManifest?.versionCode)
        assertTrue(File(app.cacheDir, "selfupdate").listFiles()!!.isEmpty())
        assertEquals(0, sessionCount())

        // Retry downloads the kept manifest again.
        controller.downloadAndInstall()
        // Retry goes through Downloading and back to Error. apkRequests of 2 shows that the APK
        // was fetched again.
        await<UpdateState.Downloading>()
        await<UpdateState.Error>()
        assertEquals(2, apkRequests)
    }

    @Test
    fun olderOrEqualVersionIsUpToDateAndAFailedCheckIsAnError() = runBlocking {
        // 10315 and 10300 are both treated as not newer, and each check yields UpToDate carrying
        // the remote manifest's version code.
        for (code in listOf(10315L, 10300L)) {
            manifestJson = manifest(code, apkSha)
            val state = SelfUpdateChecker(app, url).checkForUpdate()
            assertEquals(code, (state as UpdateState.UpToDate).remoteManifest?.versionCode)
        }
        // A base URL with no manifest behind it. The error's message names the full manifest URL
        // that the checker built from the base.
        val missing = SelfUpdateChecker(app, server.url("/nowhere/").toString()).checkForUpdate()
        assertEquals(UpdateState.Error("HTTP 404 fetching update manifest from ${server.url("/nowhere/version.json")}"), missing)
        // A catalogue without this app's entry is an error too.
        manifestJson = """{"apps":{"other.app":${manifest(10400, apkSha)}}}"""
        assertTrue(SelfUpdateChecker(app, url).checkForUpdate() is UpdateState.Error)
    }

    @Test
    fun missingPermissionWaitsForTheUserThenInstallContinues() {
        // Without the permission the download still completes, and the install then waits.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        controller.checkForUpdates()
        await<UpdateState.Available>()
        controller.downloadAndInstall()
        val required = await<UpdateState.PermissionRequired>()
        // PermissionRequired holds the downloaded file, with the full APK in it.
        assertArrayEquals(apk, required.apkFile.readBytes())

        // Opens the platform's unknown-sources settings for this package, addressed by a package:
        // URI.
        controller.openUnknownSourcesSettings()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Still not granted, or a conflict outside an install: nothing moves.
        controller.proceedWithInstallAfterPermission()
        installStatus(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(required, controller.state.value)
        assertEquals(0, sessionCount())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, proceeding opens one session and moves to Installing.
        controller.proceedWithInstallAfterPermission()
        await<UpdateState.Installing>()
        assertEquals(1, sessionCount())

        // A signature conflict during the install is a terminal error.
        installStatus(PackageInstaller.STATUS_FAILURE_CONFLICT)
        val error = await<UpdateState.Error>()
        assertTrue(error.message, error.message.startsWith("Signature conflict"))
        assertEquals(null, error.recoverableManifest)
    }
}
