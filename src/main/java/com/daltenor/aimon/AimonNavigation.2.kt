package com.daltenor.aimon

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.daltenor.selfupdate.SelfUpdateController
import com.daltenor.selfupdate.UpdateState
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.GatewayProfile
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.feature.chat.ChatUiState
import dev.fenvomex.antimatter.feature.chat.ChatViewModel
import dev.fenvomex.antimatter.feature.connect.ConnectionViewModel
import dev.fenvomex.antimatter.feature.files.FilesUiState
import dev.fenvomex.antimatter.feature.files.FilesViewModel

// Small helpers that read and write Compose state for the AimonNavigation screen,
// a lifecycle effect that continues a pending install once the permission is granted, and a restart helper.
private fun updateStateValue(updateState: State<UpdateState>): UpdateState = updateState.value

private fun isDialogRequested(dialogRequested: State<Boolean>): Boolean = dialogRequested.value

private fun DisposableEffectScope.registerPermissionResumeEffect(
    lifecycleOwner: LifecycleOwner,
    updateController: SelfUpdateController
): DisposableEffectResult {
    // Fires on every resume, but acts only while the state is PermissionRequired. Returning from
    // the permission screen resumes the owner, so the install continues without another tap. Any
    // other resume does nothing.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && updateController.state.value is UpdateState.PermissionRequired) {
            updateController.proceedWithInstallAfterPermission()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from outliving this effect. A re-run of the effect
    // would otherwise leave two observers, and a single resume could continue the install twice.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Reading value during composition still registers the read with Compose, so callers recompose
 * when this state changes.
 */
private fun chatUiStateValue(chatUiState: State<ChatUiState>): ChatUiState = chatUiState.value

private fun filesUiStateValue(filesUiState: State<FilesUiState>): FilesUiState = filesUiState.value

private fun connectionStateValue(connectionState: State<BridgeWebSocket.ConnectionState>): BridgeWebSocket.ConnectionState = connectionState.value

private fun savedCredentialsValue(savedCredentials: State<Credentials>): Credentials = savedCredentials.value

private fun quotaStatusValue(quotaStatus: State<QuotaStatus>): QuotaStatus = quotaStatus.value

private fun satelliteStatusValue(satelliteStatus: State<SatelliteStatus>): SatelliteStatus = satelliteStatus.value

private fun mobileTokenValue(mobileToken: State<String>): String = mobileToken.value

private fun currentTabValue(currentTab: MutableState<Int>): Int = currentTab.value

private fun setCurrentTab(currentTab: MutableState<Int>, value: Int) {
    currentTab.value = value
}

private fun isScanningQr(isScanningQR: MutableState<Boolean>): Boolean = isScanningQR.value

private fun setScanningQr(isScanningQR: MutableState<Boolean>, value: Boolean) {
    isScanningQR.value = value
}

private fun pendingDeepLinkUrlValue(pendingDeepLinkUrl: MutableState<String?>): String? = pendingDeepLinkUrl.value

private fun setPendingDeepLinkUrl(pendingDeepLinkUrl: MutableState<String?>, value: String?) {
    pendingDeepLinkUrl.value = value
}

private fun pendingDeepLinkTokenValue(pendingDeepLinkToken: MutableState<String?>): String? = pendingDeepLinkToken.value

private fun setPendingDeepLinkToken(pendingDeepLinkToken: MutableState<String?>, value: String?) {
    pendingDeepLinkToken.value = value
}

private fun pendingDeepLinkPubKeyValue(pendingDeepLinkPubKey: MutableState<String?>): String? = pendingDeepLinkPubKey.value

private fun setPendingDeepLinkPubKey(pendingDeepLinkPubKey: MutableState<String?>, value: String?) {
    pendingDeepLinkPubKey.value = value
}

private fun pendingDeepLinkSchemeValue(pendingDeepLinkScheme: MutableState<String?>): String? = pendingDeepLinkScheme.value

private fun setPendingDeepLinkScheme(pendingDeepLinkScheme: MutableState<String?>, value: String?) {
    pendingDeepLinkScheme.value = value
}

private fun showCrashDialog(showCrashDialog: MutableState<Boolean>): Boolean = showCrashDialog.value

private fun setShowCrashDialog(showCrashDialog: MutableState<Boolean>, value: Boolean) {
    showCrashDialog.value = value
}

private fun scannedProfileDataValue(scannedProfileData: MutableState<Map<String, String>?>): Map<String, String>? = scannedProfileData.value

private fun setScannedProfileData(scannedProfileData: MutableState<Map<String, String>?>, value: Map<String, String>?) {
    scannedProfileData.value = value
}

private fun profileNameValue(profileName: MutableState<String>): String = profileName.value

private fun setProfileName(profileName: MutableState<String>, value: String) {
    profileName.value = value
}

private fun onScannedEndpoint(
    aimonViewModel: AimonViewModel,
    chatViewModel: ChatViewModel,
    filesViewModel: FilesViewModel,
    connectionViewModel: ConnectionViewModel,
    isScanningQR: MutableState<Boolean>,
    currentTab: MutableState<Int>,
    url: String,
    token: String,
    cfId: String?,
    cfSecret: String?,
    pubKey: String?
) {
    // Closes the scanner and switches to tab 1 before any endpoint work. The screen therefore
    // leaves the camera view even if a later call is slow.
    setScanningQr(isScanningQR, false)
    setCurrentTab(currentTab, 1)
    // The three view models get the same url and token. This happens before the named profile
    // connects, so each one already targets the scanned endpoint.
    aimonViewModel.configureEndpoint(url, token)
    chatViewModel.configureEndpoint(url, token)
    filesViewModel.configureEndpoint(url, token)
    // cfId, cfSecret and pubKey are passed through here as they are, including null. Only the
    // connection receives them.
    connectionViewModel.connectNamedProfile("aimon", url, cfId, cfSecret, token, pubKey)
}

private fun profilesValue(profiles: State<List<GatewayProfile>>) = profiles.value

private fun onUpdateClick(updateController: SelfUpdateController, updateState: State<UpdateState>) {
    // An update that is found, downloading, waiting for permission or ready to install reopens its
    // dialog. Starting a fresh check in these states would replace that progress. Every other
    // state starts a new check.
    if (
        updateStateValue(updateState) is UpdateState.Available ||
        updateStateValue(updateState) is UpdateState.Downloading ||
        updateStateValue(updateState) is UpdateState.PermissionRequired ||
        updateStateValue(updateState) is UpdateState.ReadyToInstall
    ) {
        updateController.showDialog()
    } else {
        updateController.checkForUpdates()
    }
}

@Composable
private fun AimonNavigationRestart(intent: Intent) {
    AimonNavigation(intent)
}
