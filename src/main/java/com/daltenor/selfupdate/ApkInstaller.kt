package com.daltenor.selfupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File

/**
 * Hands a verified APK to the system package installer through a [PackageInstaller] session. The
 * session's result arrives as a broadcast to [InstallResultReceiver].
 */
class ApkInstaller(private val context: Context) {

    /** Whether the user allows this app to install packages ("install unknown apps"). */
    fun canRequestPackageInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The settings page where the user allows this app to install unknown apps. */
    fun createManageUnknownAppSourcesIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            // Started from the application context, which has no task of its own.
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Writes [apkFile] into a new installer session and commits it. Throws when the session
     * cannot be created, written or committed; the session is abandoned then.
     */
    fun installApk(apkFile: File, manifest: UpdateManifest) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apkFile.length())
        }
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            try {
                session.openWrite("${manifest.applicationId}-${manifest.versionCode}.apk", 0, apkFile.length()).use { out ->
                    apkFile.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // Mutable, so the installer can add its status extras; explicit, as that requires.
                val resultIntent = Intent(context, InstallResultReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                session.commit(pendingIntent.intentSender)
            } catch (throwable: Exception) {
                session.abandon()
                throw throwable
            }
        }
    }
}
