/*
 * Maps each UpdateState from the controller onto one AlertDialog shaped by UpdateDialog, whose
 * buttons call back into the controller to move the flow on. Both the state and the request flag
 * are collected as Compose state, so the dialog redraws whenever either emits. Confirm buttons
 * never call onDone, so after a click the dialog stays up and follows the next state the
 * controller publishes.
 */
package com.daltenor.selfupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltenor.selfupdate.SelfUpdateController
import com.daltenor.selfupdate.UpdateState
import dev.fenvomex.antimatter.BuildConfig

/**
 * The update dialog for the controller's current state. Idle draws nothing. States with nothing to
 * act on (checking, up to date, a failed check) draw only while the dialog was asked for, since the
 * caller composes this on most screens and every resume starts a check. [onDone] runs on dismiss.
 */
@Composable
fun SelfUpdateDialog(controller: SelfUpdateController, onDone: () -> Unit) {
    val state by controller.state.collectAsState()
    // The request flag gates only the checking, up-to-date and plain error branches; every other
    // branch ignores it.
    val requested by controller.dialogVisibleFlow().collectAsState()

    // Binding to a local val lets each branch smart-cast current and read its fields, which the
    // delegated state property cannot be.
    when (val current = state) {
        is UpdateState.Idle -> Unit
        is UpdateState.Checking -> if (requested) {
            // No confirm button, since confirmLabel defaults to null.
            UpdateDialog("App Update", onDone, dismissLabel = "Close") {
                Text("Checking for updates…")
            }
        }
        is UpdateState.UpToDate -> if (requested) {
            UpdateDialog(
                "Up to Date", onDone,
                confirmLabel = "Reinstall", onConfirm = { controller.reinstall() },
                dismissLabel = "Close"
            ) {
                // Shows the installed VERSION_NAME rather than the remote manifest's, which this
                // state allows to be null.
                Text("Version ${BuildConfig.VERSION_NAME} is the latest.")
            }
        }
        is UpdateState.Error -> if (requested || current.recoverableManifest != null) {
            // An error carrying a manifest shows even when not requested, so it surfaces on its
            // own.
            UpdateDialog(
                "Update Failed", onDone,
                confirmLabel = "Retry",
                // A failed download retries its manifest; a failed check checks again.
                onConfirm = {
                    if (current.recoverableManifest != null) controller.downloadAndInstall() else controller.checkForUpdates()
                },
                dismissLabel = "Close"
            ) {
                Text(current.message, color = Color(0xFFEF4444))
            }
        }
        is UpdateState.Available -> UpdateDialog(
            "Update Available", onDone,
            confirmLabel = "Update", onConfirm = { controller.downloadAndInstall() },
            dismissLabel = "Later"
        ) {
            // Title and notes are skipped when blank, leaving just the version line at minimum.
            val manifest = current.manifest
            Text("Version ${manifest.versionName} (installed ${BuildConfig.VERSION_NAME})")
            if (manifest.title.isNotBlank()) Text(manifest.title, style = MaterialTheme.typography.titleSmall)
            if (manifest.releaseNotes.isNotBlank()) {
                Text(manifest.releaseNotes, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
            }
        }
        is UpdateState.Downloading -> UpdateDialog("Downloading Update", onDone, dismissLabel = "Close") {
            Text("Version ${current.manifest.versionName}")
            // The total is -1 when neither the server nor the manifest gives a size.
            if (current.totalBytes > 0) {
                // For example, 3 MB of 12 MB gives 0.25 and "25%"; coerceIn caps the bar at full
                // if more bytes arrive than announced.
                val fraction = (current.downloadedBytes.toFloat() / current.totalBytes).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth(), color = Color(0xFF38BDF8))
                // toInt truncates, so 0.999 shows "99%" rather than "100%".
                Text("${(fraction * 100).toInt()}%", color = Color(0xFF9CA3AF))
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFF38BDF8))
                // Integer division: fewer than 1024 bytes shows "0 KB".
                Text("${current.downloadedBytes / 1024} KB", color = Color(0xFF9CA3AF))
            }
        }
        is UpdateState.PermissionRequired -> UpdateDialog(
            "Permission Required", onDone,
            confirmLabel = "Allow", onConfirm = { controller.openUnknownSourcesSettings() },
            dismissLabel = "Later"
        ) {
            Text("To install version ${current.manifest.versionName}, allow this app to install unknown apps. The install continues when you come back.")
        }
        is UpdateState.ReadyToInstall -> UpdateDialog(
            "Ready to Install", onDone,
            confirmLabel = "Install", onConfirm = { controller.installReadyApk(current.apkFile, current.manifest) },
            dismissLabel = "Later"
        ) {
            Text("Version ${current.manifest.versionName} is downloaded and verified.")
        }
        is UpdateState.Installing -> UpdateDialog("Installing Update", onDone, dismissLabel = "Close") {
            Text("Installing version ${current.manifest.versionName}…")
        }
    }
}

/**
 * Both an outside dismiss and the dismiss button call onDone. The confirm button is drawn only
 * when confirmLabel is non-null.
 */
@Composable
private fun UpdateDialog(
    title: String,
    onDone: () -> Unit,
    confirmLabel: String? = null,
    onConfirm: () -> Unit = {},
    dismissLabel: String,
    content: @Composable () -> Unit
) {
    // Content sits in a Column with 8 dp gaps, so each branch can emit several Texts and a
    // progress bar without laying them out itself.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        },
        confirmButton = {
            if (confirmLabel != null) TextButton(onClick = onConfirm) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDone) { Text(dismissLabel) }
        }
    )
}
