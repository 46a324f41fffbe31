/*
 * Drives an in-app self-update through one UpdateState flow. A check sets Checking and then the
 * checker's result. Download and reinstall move through Downloading, then to ReadyToInstall and
 * Installing when install permission is granted, or to PermissionRequired otherwise. Failures
 * become Error with a manifest attached. Install outcomes arrive separately from
 * InstallResultReceiver's event stream, collected from construction, and are matched against
 * whatever state holds at that moment.
 */
package com.daltenor.selfupdate

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Collaborators are constructor parameters with defaults built from context, so replacements can
 * be passed in.
 */
class SelfUpdateController(
    private val context: Context,
    private val scope: CoroutineScope,
    val manifestUrl: String = "https://downloads.example/software/android/",
    private val checker: SelfUpdateChecker = SelfUpdateChecker(context, manifestUrl),
    private val downloader: ApkDownloader = ApkDownloader(context),
    private val installer: ApkInstaller = ApkInstaller(context)
) {
    /**
     * All transitions below write here, and state exposes the same value read-only.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // Whether the update dialog was asked for; one instance, as callers collect it on every
    // recomposition.
    private val _dialogVisible = MutableStateFlow(false)
    private val dialogVisible: StateFlow<Boolean> = _dialogVisible.asStateFlow()

    init {
        // Launched in init, so install results are collected for as long as scope lives, even if
        // no other method has been called yet.
        scope.launch {
            InstallResultReceiver.installEvents.collect { event ->
                val currentState = _state.value
                when (event) {
                    is InstallEvent.Success -> {
                        // Only Installing and ReadyToInstall carry the manifest being installed; a
                        // Success event in any other state, for example Idle after dismiss(),
                        // leaves state unchanged.
                        val manifest = when (currentState) {
                            is UpdateState.Installing -> currentState.manifest
                            is UpdateState.ReadyToInstall -> currentState.manifest
                            else -> null
                        }
                        if (manifest != null && currentState.isInManagedInstallFlow()) {
                            _state.value = UpdateState.UpToDate(manifest)
                        }
                    }
                    is InstallEvent.Conflict -> {
                        if (currentState.isInManagedInstallFlow()) {
                            val msg = "Signature conflict: This app is signed with a different certificate than the latest release on the server. You must manually uninstall the old version to proceed."
                            // From ReadyToInstall the verified file goes back into
                            // PermissionRequired, so proceedWithInstallAfterPermission can try it
                            // again; from other managed states the result is Error with the
                            // message above.
                            _state.value = if (currentState is UpdateState.ReadyToInstall) {
                                UpdateState.PermissionRequired(currentState.manifest, currentState.apkFile)
                            } else {
                                UpdateState.Error(msg)
                            }
                        }
                    }
                }
            }
        }
    }

    fun checkForUpdates() {
        scope.launch {
            // Checking is published before the suspending call so observers see it; the checker's
            // return value then replaces it, whatever that value is.
            _state.value = UpdateState.Checking
            _state.value = checker.checkForUpdate()
        }
    }

    fun downloadAndInstall(
        targetManifest: UpdateManifest? = null,
        forceRedownload: Boolean = false
    ) {
        // Resolution order is the explicit argument, then Available, then UpToDate's remote
        // manifest, then Error's recoverable manifest; in any other state, such as Checking or
        // Downloading, the call returns without launching anything.
        val manifest = targetManifest
            ?: (_state.value as? UpdateState.Available)?.manifest
            ?: (_state.value as? UpdateState.UpToDate)?.remoteManifest
            ?: (_state.value as? UpdateState.Error)?.recoverableManifest
            ?: return
        scope.launch {
            try {
                // Starts at 0 of the manifest's declared size; the progress callback then replaces
                // it with the downloader's own counts.
                _state.value = UpdateState.Downloading(
                    manifest = manifest,
                    downloadedBytes = 0L,
                    totalBytes = manifest.sizeBytes
                )
                val apkFile = downloader.downloadAndVerify(
                    manifest = manifest,
                    forceRedownload = forceRedownload
                ) { downloaded, total ->
                    _state.value = UpdateState.Downloading(
                        manifest = manifest,
                        downloadedBytes = downloaded,
                        totalBytes = total
                    )
                }
                // Permission is checked only after download, so without it the verified file is
                // kept in PermissionRequired for proceedWithInstallAfterPermission.
                if (installer.canRequestPackageInstalls()) {
                    _state.value = UpdateState.ReadyToInstall(manifest = manifest, apkFile = apkFile)
                    installApkFile(manifest = manifest, apkFile = apkFile)
                } else {
                    _state.value = UpdateState.PermissionRequired(manifest = manifest, apkFile = apkFile)
                }
            } catch (throwable: Exception) {
                // The manifest travels with the error, so a later call has one to retry with.
                _state.value = UpdateState.Error(
                    throwable.message ?: "Failed to download update package",
                    manifest
                )
            }
        }
    }

    fun reinstall() {
        // Unlike downloadAndInstall, this always launches, because it can fetch a manifest itself,
        // and it always forces a fresh download.
        scope.launch {
            try {
                // Falls back to fetching the remote manifest when no state carries one
                val currentManifest = (_state.value as? UpdateState.UpToDate)?.remoteManifest
                    ?: (_state.value as? UpdateState.Available)?.manifest
                    ?: (_state.value as? UpdateState.Error)?.recoverableManifest
                    ?: checker.fetchManifest()
                // The derived manifest, not currentManifest, is used for the download, the states
                // and the install.
                val reinstallManifest = currentManifest.toReinstallManifest()
                _state.value = UpdateState.Downloading(
                    manifest = reinstallManifest,
                    downloadedBytes = 0L,
                    totalBytes = reinstallManifest.sizeBytes
                )
                val apkFile = downloader.downloadAndVerify(
                    manifest = reinstallManifest,
                    forceRedownload = true
                ) { downloaded, total ->
                    _state.value = UpdateState.Downloading(
                        manifest = reinstallManifest,
                        downloadedBytes = downloaded,
                        totalBytes = total
                    )
                }
                if (installer.canRequestPackageInstalls()) {
                    _state.value = UpdateState.ReadyToInstall(
                        manifest = reinstallManifest,
                        apkFile = apkFile
                    )
                    installApkFile(manifest = reinstallManifest, apkFile = apkFile)
                } else {
                    _state.value = UpdateState.PermissionRequired(
                        manifest = reinstallManifest,
                        apkFile = apkFile
                    )
                }
            } catch (throwable: Exception) {
                val currentState = _state.value
                // Reads the state at failure time: after download began it is Downloading with
                // reinstallManifest; if fetchManifest failed, the earlier state remains, and only
                // UpToDate then yields a manifest.
                val fallbackManifest = when (currentState) {
                    is UpdateState.Downloading -> currentState.manifest
                    is UpdateState.UpToDate -> currentState.remoteManifest
                    else -> null
                }
                _state.value = UpdateState.Error(
                    throwable.message
                        ?: "Failed to reinstall update package",
                    fallbackManifest
                )
            }
        }
    }

    fun proceedWithInstallAfterPermission() {
        // Does nothing unless state is PermissionRequired and permission is now granted, so
        // returning from settings without allowing installs leaves state as it was.
        when (val currentState = _state.value) {
            is UpdateState.PermissionRequired -> {
                if (installer.canRequestPackageInstalls()) {
                    _state.value = UpdateState.ReadyToInstall(
                        manifest = currentState.manifest,
                        apkFile = currentState.apkFile
                    )
                    installApkFile(
                        manifest = currentState.manifest,
                        apkFile = currentState.apkFile
                    )
                }
            }
            else -> Unit
        }
    }

    fun openUnknownSourcesSettings() {
        // Only opens the settings screen; the caller must call proceedWithInstallAfterPermission
        // afterwards to continue.
        context.startActivity(installer.createManageUnknownAppSourcesIntent())
    }

    fun installReadyApk(apkFile: File, manifest: UpdateManifest) {
        // Skips the state checks and installs whatever file and manifest the caller passes.
        installApkFile(manifest = manifest, apkFile = apkFile)
    }

    fun dismiss() {
        // After this, Success events are ignored, since Idle carries no manifest.
        _state.value = UpdateState.Idle
    }

    fun dialogVisibleFlow(): StateFlow<Boolean> = dialogVisible

    fun showDialog() {
        _dialogVisible.value = true
    }

    fun hideDialog() {
        _dialogVisible.value = false
    }

    private fun installApkFile(manifest: UpdateManifest, apkFile: File) {
        try {
            // Installing is set before the call so that a result event arriving afterwards finds
            // the manifest; only exceptions thrown here become Error, while later outcomes arrive
            // through installEvents.
            _state.value = UpdateState.Installing(manifest)
            installer.installApk(apkFile = apkFile, manifest = manifest)
        } catch (throwable: Exception) {
            _state.value = UpdateState.Error(
                throwable.message ?: "Failed to launch package installer",
                manifest
            )
        }
    }
}
