package com.daltenor.selfupdate

import java.io.File

/** Where the self-update flow stands; SelfUpdateController publishes one at a time. */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class Available(val manifest: UpdateManifest) : UpdateState()
    data class UpToDate(val remoteManifest: UpdateManifest?) : UpdateState()
    data class Downloading(val manifest: UpdateManifest, val downloadedBytes: Long, val totalBytes: Long) : UpdateState()
    data class ReadyToInstall(val manifest: UpdateManifest, val apkFile: File) : UpdateState()
    data class PermissionRequired(val manifest: UpdateManifest, val apkFile: File) : UpdateState()
    data class Installing(val manifest: UpdateManifest) : UpdateState()
    data class Error(val message: String, val recoverableManifest: UpdateManifest? = null) : UpdateState()

    /** True while the controller has handed, or is about to hand, an APK to the installer. */
    fun isInManagedInstallFlow(): Boolean = this is ReadyToInstall || this is Installing
}
