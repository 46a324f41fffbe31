/*
 * Runs the app's top-level Compose navigation. It chooses one of four views from plain remembered
 * state: the QR scanner, the connect screen, the file viewer, or a five-tab scaffold. Dialogs for
 * crash logs, deep-link connects, server pairing, saved profiles and self-updates are layered on
 * top. Intents only fill pending-state variables, and the dialogs read those variables. Every
 * successful connect path first hands the same URL and token to the Aimon, chat and files view
 * models through configureEndpoint, then asks the connection view model to connect. The
 * self-update controller is checked on a timer and on each resume, and the private helpers below
 * wrap state reads and writes and a resume observer.
 */
package com.daltenor.aimon

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.daltenor.selfupdate.UpdateState
import com.daltenor.selfupdate.ui.SelfUpdateDialog
import com.daltenor.selfupdate.ui.rememberSelfUpdateController
import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler
import dev.fenvomex.antimatter.feature.chat.ChatScreen
import dev.fenvomex.antimatter.feature.chat.ChatViewModel
import dev.fenvomex.antimatter.feature.connect.ConnectScreen
import dev.fenvomex.antimatter.feature.connect.ConnectionViewModel
import dev.fenvomex.antimatter.feature.connect.QRScannerScreen
import dev.fenvomex.antimatter.feature.files.FileViewScreen
import dev.fenvomex.antimatter.feature.files.FilesScreen
import dev.fenvomex.antimatter.feature.files.FilesViewModel
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.daltenor.selfupdate.SelfUpdateController
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.GatewayProfile
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.feature.chat.ChatUiState
import dev.fenvomex.antimatter.feature.files.FilesUiState

/**
 * Tab indices used throughout are 0 chat, 1 quotas, 2 telemetry, 3 files and 4 settings. The
 * intent parameter is read only by the effect that opens conversations and handles deep links.
 */
@Composable
fun AimonNavigation(intent: Intent?) {
    val context = LocalContext.current

    val updateController = rememberSelfUpdateController(isDebug = true)
    // Kept as State objects rather than delegated values, so the effects below read .value at the
    // moment they run.
    val updateState = updateController.state.collectAsState()
    val showSelfUpdateDialog = updateController.dialogVisibleFlow().collectAsState()
    
    // Periodic Update Checking (every 6 hours)
    LaunchedEffect(updateController) {
        // The loop waits before its first check, so nothing is checked at launch from here. The
        // delay is cancellable, so the loop stops when updateController changes or the composable
        // leaves composition.
        while (true) {
            delay(6 * 60 * 60 * 1000)
            val current = updateController.state.value
            // Checks only from resting states (idle, up to date, error), so a download or install
            // already under way is never restarted by the timer.
            if (current is UpdateState.Idle || current is UpdateState.UpToDate || current is UpdateState.Error) {
                updateController.checkForUpdates()
            }
        }
    }
    
    // Lifecycle based update check (on resume)
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Continues a pending install when the user comes back from the unknown-sources settings page.
    DisposableEffect(lifecycleOwner, updateController) {
        // registerPermissionResumeEffect returns the onDispose result itself, so it must stay the
        // last expression of this block.
        registerPermissionResumeEffect(lifecycleOwner, updateController)
    }
    // This second observer shares the ON_RESUME event with the permission observer above. Skipping
    // PermissionRequired here keeps a fresh check from running alongside the install continuation.
    // A LifecycleEventObserver added while the owner is already resumed is brought up to date with
    // an ON_RESUME, so a check can also fire as soon as this effect is set up.
    DisposableEffect(lifecycleOwner, updateController) {
        val observer = LifecycleEventObserver { _, event ->
            val current = updateController.state.value
            // Every resume checks, except while a download or a pending install is under way.
            if (event == Lifecycle.Event.ON_RESUME && current !is UpdateState.Downloading &&
                current !is UpdateState.PermissionRequired && !current.isInManagedInstallFlow()
            ) {
                updateController.checkForUpdates()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the key values change, stops a stale observer
        // from holding an old controller.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Each hiltViewModel call resolves against the current ViewModelStoreOwner, so recompositions
    // reuse the same instances instead of creating new ones.
    val chatViewModel: ChatViewModel = hiltViewModel()
    val filesViewModel: FilesViewModel = hiltViewModel()
    val connectionViewModel: ConnectionViewModel = hiltViewModel()
    val aimonViewModel: AimonViewModel = hiltViewModel()

    val chatUiState by chatViewModel.uiState.collectAsState()
    val filesUiState by filesViewModel.uiState.collectAsState()
    val connectionState by connectionViewModel.connectionState.collectAsState()
    val savedCredentials by connectionViewModel.savedCredentialsFlow.collectAsState()
    // An empty or null URL routes to the connect screen below. Any other value shows the tabbed
    // scaffold, unless the scanner or the file viewer takes priority.
    val gatewayUrl = savedCredentials.url
    
    val quotaStatus by aimonViewModel.quotaStatus.collectAsState()
    val satelliteStatus by aimonViewModel.satelliteStatus.collectAsState()
    // Used as the fallback token whenever no explicit or saved token is given.
    val dynamicToken by aimonViewModel.mobileToken.collectAsState()

    // The raw MutableState is kept alongside the delegate because AimonNavigationBarItems takes
    // the state object and writes the selected tab into it directly. The app starts on tab 1,
    // quotas.
    val currentTabState = remember { mutableStateOf(1) }
    var currentTab by currentTabState
    var isScanningQR by remember { mutableStateOf(false) }

    var pendingDeepLinkUrl by remember { mutableStateOf<String?>(null) }
    var pendingDeepLinkToken by remember { mutableStateOf<String?>(null) }
    var pendingDeepLinkPubKey by remember { mutableStateOf<String?>(null) }
    var pendingDeepLinkScheme by remember { mutableStateOf<String?>(null) }
    var pendingPairHost by remember { mutableStateOf<String?>(null) }
    // 3883 is the same default port used when a pairing link or URL gives none.
    var pendingPairPort by remember { mutableStateOf(3883) }
    var pendingPairSecret by remember { mutableStateOf("") }
    var showCrashDialog by remember { mutableStateOf(false) }

    // True only when the tab scaffold is actually on screen (not scanning, a gateway URL is set,
    // and no file is open) and the selected tab is quotas or settings.
    val isQuotasOrSettingsTabVisible = !isScanningQR && !gatewayUrl.isNullOrEmpty() && filesUiState.viewedFilePath == null && (currentTab == 1 || currentTab == 4)

    LaunchedEffect(currentTab) {
        // Runs after each tab change, so the stored tab follows the last one composed.
        AimonAppPreferences.setCurrentTab(currentTab)
    }

    // Persist active conversation ID
    LaunchedEffect(chatUiState.conversationId) {
        AimonAppPreferences.setActiveConversationId(chatUiState.conversationId)
    }

    // Workspace Cross-Sync: sync/refresh file tree when switching to the workspace tab or switching sessions in chat.
    LaunchedEffect(currentTab, chatUiState.conversationId, chatUiState.activeWorkspacePath) {
        if (currentTab == 3) {
            filesViewModel.syncWithSelectedSession(
                conversationId = chatUiState.conversationId,
                workingDir = chatUiState.activeWorkspacePath
            )
        }
    }

    LaunchedEffect(updateState.value) {
        // Hides the dialog as soon as a download starts. The download keeps going through the
        // controller, and onUpdateClick can bring the dialog back.
        if (updateState.value is UpdateState.Downloading) {
            updateController.hideDialog()
        }
    }

    // The dialog is composed when the controller asks for it, and also whenever the quotas and
    // settings tabs are not on screen. What it draws in each update state is up to
    // SelfUpdateDialog.
    if (showSelfUpdateDialog.value || !isQuotasOrSettingsTabVisible) {
        SelfUpdateDialog(
            controller = updateController,
            onDone = {
                updateController.hideDialog()
                updateController.dismiss()
            }
        )
    }

    // Initialize preferences and check for unsent crash logs on start
    LaunchedEffect(Unit) {
        // Both preference setups run before the crash check. The effect is keyed on Unit, so this
        // happens once each time the navigation enters composition.
        AimonAppPreferences.init(context)
        aimonViewModel.initPreferences(context)
        if (LocalCrashHandler.hasUnsentLogs(context)) {
            showCrashDialog = true
        }
    }

    // Open a conversation requested through the intent
    val openConversationId = intent?.getStringExtra(AimonNotificationManager.EXTRA_OPEN_CONVERSATION_ID)
    // Keyed on both the intent and the extra. Removing the extra below changes openConversationId
    // to null on the next recomposition, so a rerun skips step 1.
    LaunchedEffect(intent, openConversationId) {
        // 1. Handle a requested conversation
        if (!openConversationId.isNullOrBlank()) {
            // The literal "new" is a request for a blank conversation, not an ID to subscribe to.
            // Either way the chat tab (0) is selected first.
            val isNewConversation = openConversationId == "new"
            currentTab = 0
            if (isNewConversation) {
                chatViewModel.startNewConversation()
            } else {
                chatViewModel.subscribeConversation(openConversationId)
            }
            // Removing the extra stops this intent from reopening the same conversation each time
            // the effect runs again.
            intent?.removeExtra(AimonNotificationManager.EXTRA_OPEN_CONVERSATION_ID)
        }

        // 2. Handle gateway deep link or QR scan intents
        val data = intent?.data ?: return@LaunchedEffect
        
        // Aimon mobile-to-server pairing URI: aimon://pair?host=...&port=...&secret=...
        val isAimonPair = (data.scheme == "aimon" && data.host == "pair") || 
                          (data.scheme == "aimon" && data.path == "/pair")
        
        // Gateway connect links: legacy custom scheme or HTTPS
        val isLegacy = data.scheme == "antimatter" && data.host == "connect"
        // The HTTPS form matches only this exact host with a path starting with /connect. A
        // different host or path is ignored as a connect link.
        val isSecure = data.scheme == "https" && data.host == "links.example" && (data.path?.startsWith("/connect") == true)
        
        if (isAimonPair) {
            val host = data.getQueryParameter("host") ?: "127.0.0.1"
            val port = data.getQueryParameter("port")?.toIntOrNull() ?: 3883
            val secret = data.getQueryParameter("secret").orEmpty()

            // Pairing starts once the user confirms it in the dialog below
            pendingPairPort = port
            pendingPairSecret = secret
            // Host is the value that makes the pairing dialog appear, so it is written after port
            // and secret.
            pendingPairHost = host
        } else if (isLegacy || isSecure) {
            val urlParam = data.getQueryParameter("url")
            val tokenParam = data.getQueryParameter("token")
            val pubKeyParam = data.getQueryParameter("pubkey")
            // Both url and token are required; a link missing either is dropped without a dialog.
            // The public key stays optional and may be null.
            if (urlParam != null && tokenParam != null) {
                pendingDeepLinkUrl = urlParam
                pendingDeepLinkToken = tokenParam
                pendingDeepLinkPubKey = pubKeyParam
                // The scheme is kept only so the dialog can warn when the custom antimatter scheme
                // was used.
                pendingDeepLinkScheme = data.scheme
            }
        }
    }

    // Tapping outside and Dismiss both clear the stored logs. Share only hides the dialog, as far
    // as this code goes.
    if (showCrashDialog) {
        // Read once while the dialog is shown
        val crashSummary = remember { LocalCrashHandler.getLatestCrashSummary(context) }
        AlertDialog(
            onDismissRequest = { 
                LocalCrashHandler.clearCrashLogs(context)
                showCrashDialog = false 
            },
            title = { Text("Crash Detected") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("It looks like the app crashed recently. Would you like to share the crash log to help us fix the issue?")
                    // A blank summary still shows the prompt but leaves out the dark summary
                    // panel.
                    if (crashSummary.isNotBlank()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF18181B),
                            shape = MaterialTheme.shapes.small
                        ) {
                            CrashSummaryText(crashSummary)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { 
                    LocalCrashHandler.shareLatestCrashLog(context)
                    showCrashDialog = false 
                }) { Text("Share") }
            },
            dismissButton = {
                TextButton(onClick = { 
                    LocalCrashHandler.clearCrashLogs(context)
                    showCrashDialog = false 
                }) { Text("Dismiss") }
            }
        )
    }

    // Confirming configures the three view models with token ?: "" but passes the raw nullable
    // token and public key to connectManually, with no client ID or secret. Confirm and Cancel
    // both clear URL, token and key.
    if (pendingDeepLinkUrl != null) {
        AlertDialog(
            onDismissRequest = { 
                pendingDeepLinkUrl = null 
            },
            title = { Text("Connect via Link") },
            text = { 
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) { 
                    Text("Connect to workspace at $pendingDeepLinkUrl?")
                    // Compares against the scheme saved by the intent effect, so HTTPS links never
                    // show this warning.
                    if (pendingDeepLinkScheme == "antimatter") {
                        Text(
                            text = "\nWARNING: You are using the legacy insecure connection method. Custom URI schemes are vulnerable to intent hijacking. Please use the secure HTTPS QR code.",
                            color = Color.Red,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } 
            },
            confirmButton = {
                TextButton(onClick = {
                    val url = pendingDeepLinkUrl!!
                    val token = pendingDeepLinkToken ?: ""
                    aimonViewModel.configureEndpoint(url, token)
                    chatViewModel.configureEndpoint(url, token)
                    filesViewModel.configureEndpoint(url, token)
                    connectionViewModel.connectManually(url, null, null, pendingDeepLinkToken, pendingDeepLinkPubKey)
                    pendingDeepLinkUrl = null
                    pendingDeepLinkToken = null
                    pendingDeepLinkPubKey = null
                }) { Text("Connect") }
            },
            dismissButton = {
                TextButton(onClick = { 
                    pendingDeepLinkUrl = null 
                    pendingDeepLinkToken = null 
                    pendingDeepLinkPubKey = null 
                }) { Text("Cancel") }
            }
        )
    }

    if (pendingPairHost != null) {
        AlertDialog(
            onDismissRequest = {
                pendingPairHost = null
                pendingPairSecret = ""
            },
            title = { Text("Pair with Server") },
            text = {
                Text("Pair with server at http://$pendingPairHost:$pendingPairPort?")
            },
            confirmButton = {
                TextButton(onClick = {
                    val host = pendingPairHost!!
                    val port = pendingPairPort
                    val secret = pendingPairSecret
                    val displayUrl = "http://$host:$port"
                    pendingPairHost = null
                    pendingPairSecret = ""

                    aimonViewModel.pairWithServer(host, port, secret) { ok, token, err ->
                        if (ok && !token.isNullOrBlank()) {
                            // Only a successful result with a non-blank token reaches this branch.
                            // Any other result shows a toast with the server's error, or a generic
                            // message.
                            aimonViewModel.configureEndpoint(displayUrl, token)
                            chatViewModel.configureEndpoint(displayUrl, token)
                            filesViewModel.configureEndpoint(displayUrl, token)
                            connectionViewModel.connectNamedProfile("aimon", displayUrl, null, null, token, null)
                        } else {
                            android.widget.Toast.makeText(context, err ?: "Pairing failed", android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Pair") }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingPairHost = null
                    pendingPairSecret = ""
                }) { Text("Cancel") }
            }
        )
    }

    // QR Scanner Result Popup state
    var scannedProfileData by remember { mutableStateOf<Map<String, String>?>(null) }

    // The profile name is remembered inside this branch, so it starts empty each time the dialog
    // opens. The map is read by key: url and token default to "" for configuration, while cfId,
    // cfSecret, token and pubKey go to connectNamedProfile as they are, null if missing. A blank
    // name is saved as "Gateway Connection".
    if (scannedProfileData != null) {
        var profileName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { scannedProfileData = null },
            title = { Text("Save Connection Profile") },
            text = {
                OutlinedTextField(
                    value = profileName,
                    onValueChange = { profileName = it },
                    label = { Text("Profile Name (e.g. Personal Mac)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val data = scannedProfileData!!
                        val baseUrl = data["url"] ?: ""
                        val token = data["token"] ?: ""
                        
                        aimonViewModel.configureEndpoint(baseUrl, token)
                        chatViewModel.configureEndpoint(baseUrl, token)
                        filesViewModel.configureEndpoint(baseUrl, token)
                        
                        val finalName = profileName.ifBlank { "Gateway Connection" }
                        connectionViewModel.connectNamedProfile(
                            name = finalName,
                            url = baseUrl,
                            clientIdParam = data["cfId"],
                            clientSecretParam = data["cfSecret"],
                            tokenParam = data["token"],
                            pubKeyParam = data["pubKey"]
                        )
                        scannedProfileData = null
                    }
                ) { Text("Save & Connect") }
            },
            dismissButton = {
                TextButton(onClick = { scannedProfileData = null }) { Text("Cancel") }
            }
        )
    }

    // The scanner comes first in this chain, so it covers the connect screen, file viewer and
    // tabs. Back only closes the scanner and leaves the tab unchanged.
    if (isScanningQR) {
        BackHandler {
            isScanningQR = false
        }
        // A scan configures the view models with token ?: "" but hands the nullable token to
        // connectManually. It then closes the scanner and selects the chat tab. Pairing requests
        // are passed straight to the Aimon view model, with the scanner's callback receiving the
        // result.
        QRScannerScreen(
            onScanned = { url, clientId, clientSecret, token, pubKey ->
                val effectiveToken = token ?: ""
                aimonViewModel.configureEndpoint(url, effectiveToken)
                chatViewModel.configureEndpoint(url, effectiveToken)
                filesViewModel.configureEndpoint(url, effectiveToken)
                connectionViewModel.connectManually(url, clientId, clientSecret, token, pubKey)
                isScanningQR = false
                currentTab = 0 // Switch back to active chat window
            },
            onClose = { isScanningQR = false },
            onPair = { host, port, pin, onResult ->
                aimonViewModel.pairWithServer(host, port, pin, onResult = onResult)
            }
        )
    } else if (gatewayUrl.isNullOrEmpty()) {
        // Shown whenever no gateway URL is saved. Once a connect stores a URL, the next
        // recomposition switches to the tab scaffold.
        ConnectScreen(
            connectionState = connectionState,
            defaultUrl = gatewayUrl,
            cfClientId = savedCredentials.clientId,
            cfClientSecret = savedCredentials.clientSecret,
            profiles = connectionViewModel.profilesFlow.collectAsState().value,
            onConnect = { url, id, secret, token ->
                // A short token (up to 16 chars) is treated as a pairing secret for the server at url
                val isPairingSecret = token != null && token.isNotBlank() && token.length <= 16
                if (isPairingSecret) {
                    // For example, "123456" is taken as a pairing secret, while a 40-character
                    // token skips pairing and connects directly.
                    val pin = token!!
                    val uri = try { android.net.Uri.parse(url) } catch (_: Exception) { null }
                    // An https URL keeps its scheme, so the secret goes over TLS.
                    val host = (if (uri?.scheme == "https") "https://" else "") + (uri?.host ?: "127.0.0.1")
                    val port = uri?.port.takeIf { it != null && it > 0 } ?: 3883
                    // On success the original URL, not the derived host and port, is configured
                    // and connected with the token the server returned.
                    aimonViewModel.pairWithServer(host, port, pin) { ok, pairedToken, err ->
                        if (ok && !pairedToken.isNullOrBlank()) {
                            aimonViewModel.configureEndpoint(url, pairedToken)
                            chatViewModel.configureEndpoint(url, pairedToken)
                            filesViewModel.configureEndpoint(url, pairedToken)
                            connectionViewModel.connectManually(url, id, secret, pairedToken)
                        } else {
                            android.widget.Toast.makeText(context, err ?: "Pairing failed", android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // Standard manual connection
                    val effectiveToken = token ?: dynamicToken
                    // An explicit token wins over the dynamic one. connectManually gets null
                    // rather than an empty string when both are blank.
                    aimonViewModel.configureEndpoint(url, effectiveToken)
                    chatViewModel.configureEndpoint(url, effectiveToken)
                    filesViewModel.configureEndpoint(url, effectiveToken)
                    connectionViewModel.connectManually(url, id, secret, effectiveToken.takeIf { it.isNotBlank() })
                }
            },
            onScanQrClick = { isScanningQR = true },
            onSwitchProfile = { connectionViewModel.switchProfile(it) },
            onDeleteProfile = { connectionViewModel.deleteProfile(it) },
            onSelfUpdate = { updateController.checkForUpdates() },
            updateStatusText = if (updateState.value is UpdateState.Idle) null else formatSelfUpdateStatusText(updateState.value)
        )
    } else if (filesUiState.viewedFilePath != null) {
        // Back closes the open file instead of leaving the screen, and the branch ends once
        // viewedFilePath is null again.
        BackHandler {
            filesViewModel.closeFile()
        }
        // The file viewer takes the whole screen with no tab bar. It is reached only while a
        // gateway URL is set and the scanner is closed.
        FileViewScreen(
            uiState = filesUiState,
            onCloseFile = { filesViewModel.closeFile() },
            onWriteFile = { path, content -> filesViewModel.writeFile(path, content) }
        )
    } else {
        // Building Scaffolded Tabs view

        // Expose initial configuration to our ViewModels
        LaunchedEffect(gatewayUrl, dynamicToken, savedCredentials.token) {
            // A non-blank dynamic token takes priority over the saved one. With dynamic "" and
            // saved "abc" the view models get "abc"; with neither they get "". This effect exists
            // only in the scaffold branch, so it reruns each time the scaffold comes back into
            // composition.
            if (!gatewayUrl.isNullOrEmpty()) {
                val effectiveToken = dynamicToken.ifBlank { savedCredentials.token ?: "" }
                aimonViewModel.configureEndpoint(gatewayUrl, effectiveToken)
                chatViewModel.configureEndpoint(gatewayUrl, effectiveToken)
                filesViewModel.configureEndpoint(gatewayUrl, effectiveToken)
            }
        }

        // Intercept system back button when not on the Quotas tab (root)
        BackHandler(enabled = currentTab != 1) {
            // Back from any other tab returns to quotas. On quotas the handler is disabled, so
            // back goes to the system.
            currentTab = 1
        }

        Scaffold(
            bottomBar = {
                NavigationBar(
                    modifier = Modifier.height(64.dp).border(
                        1.dp,
                        Color(0xFF1E1E26)
                    ),
                    containerColor = Color(0xFF0F0F14),
                    tonalElevation = 8.dp
                ) {
                    // Receives the shared tab state and writes the tapped index into it, which
                    // drives the when block below.
                    AimonNavigationBarItems(currentTabState)
                }
            },
            containerColor = Color(0xFF0D0D12)
        ) { paddingValues ->
            Box(modifier = Modifier.padding(paddingValues).consumeWindowInsets(paddingValues)) {
                // An index other than 0 to 4 composes nothing inside the scaffold.
                when (currentTab) {
                    0 -> {
                        // The chat screen only forwards user actions to the chat and connection
                        // view models. The settings shortcut switches to tab 4 in this screen's
                        // own state.
                        ChatScreen(
                            uiState = chatUiState,
                            onSendMessage = { text -> chatViewModel.sendMessage(text) },
                            onCancelMessage = { chatViewModel.cancelResponse() },
                            onNewChat = { chatViewModel.startNewConversation() },
                            onSwitchConversation = { id -> chatViewModel.subscribeConversation(id) },
                            onAcceptEdits = { chatViewModel.acceptEdits() },
                            onRejectEdits = { chatViewModel.rejectEdits() },
                            onModelClick = { chatViewModel.changeModel() },
                            onDisconnect = { connectionViewModel.disconnectManually() },
                            onScrollIndexChanged = { index, offset -> chatViewModel.updateScrollState(index, offset) },
                            onLoadOlderMessages = { chatViewModel.loadOlderMessages() },
                            onRequestArtifacts = { chatViewModel.requestArtifacts() },
                            onRequestArtifactContent = { path -> chatViewModel.requestArtifactContent(path) },
                            onClearActiveArtifact = { chatViewModel.clearActiveArtifact() },
                            onSwitchAgent = { id -> chatViewModel.switchAgent(id) },
                            onSearchQueryChanged = { query -> chatViewModel.updateSearchQuery(query) },
                            onImageSelected = { uri -> chatViewModel.selectImage(uri) },
                            onStepVisible = { idx -> chatViewModel.onStepVisible(idx) },
                            onOpenSettingsTab = { currentTab = 4 }
                        )
                    }
                    1 -> {
                        // Quota data comes from the Aimon view model's flow. Refresh only triggers
                        // a fetch, and the new value arrives through quotaStatus.
                        QuotasScreen(
                            quotaStatus = quotaStatus,
                            onRefresh = { aimonViewModel.fetchQuotas() },
                            updateController = updateController
                        )
                    }
                    2 -> {
                        // Telemetry follows the same pattern: the screen shows satelliteStatus and
                        // refresh asks the Aimon view model to fetch it again.
                        TelemetryScreen(
                            telemetryStatus = satelliteStatus,
                            onRefresh = { aimonViewModel.fetchSatelliteTelemetry() }
                        )
                    }
                    3 -> {
                        // A manual refresh uses the same sync call as the tab-change effect but
                        // with forceRefresh set. File clicks set viewedFilePath, which moves the
                        // screen to the file viewer branch.
                        FilesScreen(
                            uiState = filesUiState,
                            onRefreshFiles = {
                                filesViewModel.syncWithSelectedSession(
                                    conversationId = chatUiState.conversationId,
                                    workingDir = chatUiState.activeWorkspacePath,
                                    forceRefresh = true
                                )
                            },
                            onFileClick = { path -> filesViewModel.openFile(path) },
                            onChangeWorkspace = { path ->
                                // Switching workspace requires biometric confirmation
                                val activity = context as? MainActivity
                                activity?.showBiometricPrompt { success ->
                                    if (success) {
                                        // If the context is not a MainActivity, or the prompt
                                        // reports failure, the workspace is left unchanged.
                                        filesViewModel.changeWorkspace(path)
                                    }
                                }
                            },
                            onToggleExpand = { dirPath -> filesViewModel.expandDirectory(dirPath) }
                        )
                    }
                    4 -> {
                        // Settings reuses the scanner flag and the update controller shared with
                        // the other screens. Disconnecting is left to the connection view model.
                        SettingsScreen(
                            savedUrl = gatewayUrl,
                            activeConversationId = chatUiState.conversationId,
                            updateController = updateController,
                            onScanQRClick = { isScanningQR = true },
                            onDisconnectClick = { connectionViewModel.disconnectManually() },
                            onDefaultModelChanged = { modelId ->
                                // The model can only be chosen before a conversation exists
                                if (chatUiState.conversationId.isNullOrBlank() || chatUiState.conversationId == "new") {
                                    // Applies only when there is no conversation ID or it is the
                                    // literal "new". Otherwise the choice is dropped.
                                    chatViewModel.selectModel(modelId)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

// Small helpers that read and write Compose state for the AimonNavigation screen,
// a lifecycle effect that continues a pending install once the permission is granted, and a restart helper.
private fun updateStateValue(updateState: State<UpdateState>): UpdateState = updateState.value

/**
 * Reads the value at call time, outside any composable, so callers see a snapshot rather than a
 * subscription.
 */
private fun isDialogRequested(dialogRequested: State<Boolean>): Boolean = dialogRequested.value

/**
 * Meant to be the last call in a DisposableEffect block: it adds the observer and returns the
 * matching onDispose. On each resume it continues the install only while the controller is still
 * in PermissionRequired, so a resume in any other state does nothing.
 */
private fun DisposableEffectScope.registerPermissionResumeEffect(
    lifecycleOwner: LifecycleOwner,
    updateController: SelfUpdateController
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && updateController.state.value is UpdateState.PermissionRequired) {
            updateController.proceedWithInstallAfterPermission()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a stale observer from calling
    // proceedWithInstallAfterPermission on a controller that is no longer shown.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * These one-line readers all return the State value at the moment they are called.
 */
private fun chatUiStateValue(chatUiState: State<ChatUiState>): ChatUiState = chatUiState.value

private fun filesUiStateValue(filesUiState: State<FilesUiState>): FilesUiState = filesUiState.value

private fun connectionStateValue(connectionState: State<BridgeWebSocket.ConnectionState>): BridgeWebSocket.ConnectionState = connectionState.value

private fun savedCredentialsValue(savedCredentials: State<Credentials>): Credentials = savedCredentials.value

private fun quotaStatusValue(quotaStatus: State<QuotaStatus>): QuotaStatus = quotaStatus.value

private fun satelliteStatusValue(satelliteStatus: State<SatelliteStatus>): SatelliteStatus = satelliteStatus.value

private fun mobileTokenValue(mobileToken: State<String>): String = mobileToken.value

private fun currentTabValue(currentTab: MutableState<Int>): Int = currentTab.value

/**
 * Writing through the MutableState triggers recomposition of any reader, just as assigning the
 * delegated var does.
 */
private fun setCurrentTab(currentTab: MutableState<Int>, value: Int) {
    currentTab.value = value
}

/**
 * The setter below and the scanner flag it wraps decide whether the scanner branch wins in
 * AimonNavigation.
 */
private fun isScanningQr(isScanningQR: MutableState<Boolean>): Boolean = isScanningQR.value

private fun setScanningQr(isScanningQR: MutableState<Boolean>, value: Boolean) {
    isScanningQR.value = value
}

/**
 * The pending deep-link getters and setters work on the same states that gate the connect-via-link
 * dialog.
 */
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

/**
 * Setting this to true composes the crash dialog on the next recomposition.
 */
private fun showCrashDialogValue(showCrashDialog: MutableState<Boolean>): Boolean = showCrashDialog.value

private fun setShowCrashDialog(showCrashDialog: MutableState<Boolean>, value: Boolean) {
    showCrashDialog.value = value
}

/**
 * A non-null map shows the save-profile dialog, and setting null closes it.
 */
private fun scannedProfileDataValue(scannedProfileData: MutableState<Map<String, String>?>): Map<String, String>? = scannedProfileData.value

private fun setScannedProfileData(scannedProfileData: MutableState<Map<String, String>?>, value: Map<String, String>?) {
    scannedProfileData.value = value
}

/**
 * Wraps the profile name state used by the save-profile dialog's text field.
 */
private fun profileNameValue(profileName: MutableState<String>): String = profileName.value

private fun setProfileName(profileName: MutableState<String>, value: String) {
    profileName.value = value
}

/**
 * Closes the scanner and selects the quotas tab before configuring the three view models with the
 * same URL and token. It then saves and connects the endpoint as the profile named "aimon",
 * passing the optional Cloudflare ID, secret and public key.
 */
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
    setScanningQr(isScanningQR, false)
    setCurrentTab(currentTab, 1)
    aimonViewModel.configureEndpoint(url, token)
    chatViewModel.configureEndpoint(url, token)
    filesViewModel.configureEndpoint(url, token)
    connectionViewModel.connectNamedProfile("aimon", url, cfId, cfSecret, token, pubKey)
}

/**
 * Returns the current profile list snapshot.
 */
private fun profilesValue(profiles: State<List<GatewayProfile>>) = profiles.value

/**
 * An update already found or under way (available, downloading, waiting for permission, ready to
 * install) reopens the dialog rather than starting a new check. Any other state, such as idle or
 * error, runs checkForUpdates.
 */
internal fun onUpdateClick(updateController: SelfUpdateController, updateState: State<UpdateState>) {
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

/**
 * Composes AimonNavigation again with the given non-null intent, so every remembered state and
 * effect inside it starts fresh wherever this restart is composed.
 */
@Composable
private fun AimonNavigationRestart(intent: Intent) {
    AimonNavigation(intent)
}
