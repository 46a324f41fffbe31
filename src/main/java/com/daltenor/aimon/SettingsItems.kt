/*
 * Builds the settings list cards. Most are drawn inside SettingsCard with a two-colour border.
 * Switches and pickers that save to AimonAppPreferences keep no state of their own: they show the
 * value passed in and write the new one to the preferences, so a change appears only when the
 * caller composes again with the stored value. The notification, connection and server cards take
 * MutableState holders instead. CallerState reads the caller's value and sends writes to the
 * caller's setter, while rememberCopyOf gives the card a local copy that the caller's value
 * overwrites whenever it changes. The update card turns an UpdateState into a status line with
 * formatSelfUpdateStatusText, and into the buttons that drive SelfUpdateController.
 */
package com.daltenor.aimon

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltenor.selfupdate.SelfUpdateController
import com.daltenor.selfupdate.UpdateState
import com.google.gson.Gson
import dev.fenvomex.antimatter.BuildConfig
import dev.fenvomex.antimatter.feature.chat.AVAILABLE_MODEL_OPTIONS
import dev.fenvomex.antimatter.feature.chat.CLAUDE_MODEL_OPTIONS
import dev.fenvomex.antimatter.feature.chat.CURSOR_MODEL_OPTIONS
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

// The list items of SettingsScreen, one card each.

/** Alerts card: notifications, sound and vibration switches, test alerts and chime previews. */
@Composable
fun notificationSettingsItem(
    context: Context,
    notifManager: AimonNotificationManager,
    notificationsEnabled: Boolean,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    activeConversationId: String?
) {
    SettingsCard(Color(0xFF6366F1), Color(0xFF38BDF8)) {
        // Each flag goes in through rememberUpdatedState, so the content reads the latest
        // parameter value through a State. The returned content is then run in this card's
        // ColumnScope by invoking it with this.
        NotificationCardContent(
            context,
            notifManager,
            rememberUpdatedState(notificationsEnabled),
            rememberUpdatedState(soundEnabled),
            rememberUpdatedState(vibrationEnabled),
            activeConversationId
        )(this)
    }
}

/**
 * Sessions card: how far back sessions are listed (1..168 h: one hour at a time below a day, then
 * a day at a time), which providers' sessions are listed and alert, and auto-approval of the tools
 * a prompt from this phone runs.
 */
@Composable
fun sessionSettingsItem(
    context: Context,
    sessionCutoffHours: Int,
    antigravitySessionsEnabled: Boolean,
    claudeSessionsEnabled: Boolean,
    cursorSessionsEnabled: Boolean,
    antigravityNotificationsEnabled: Boolean,
    claudeNotificationsEnabled: Boolean,
    cursorNotificationsEnabled: Boolean,
    autoApproveMobileTools: Boolean
) {
    SettingsCard(Color(0xFF0EA5E9), Color(0xFF10B981)) {
        Column(modifier = Modifier.padding(20.dp)) {
            SettingsCardHeader(Icons.Default.Forum, Color(0xFF0C4A6E), Color(0xFF7DD3FC), "Sessions", "Which agent sessions the app lists and alerts on")
            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.History, null, tint = Color(0xFF38BDF8), modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Session Cutoff", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    Text("List sessions active in the last $sessionCutoffHours h", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                }
                // Above a day the step is a whole day, otherwise one hour. For example 48 goes to
                // 24, but 24 goes to 23 because the check is strictly greater. This code sets no
                // lower bound, and the result goes straight to the preference setter.
                StepButton("−") {
                    AimonAppPreferences.setSessionCutoffHours(context, if (sessionCutoffHours > 24) sessionCutoffHours - 24 else sessionCutoffHours - 1)
                }
                Spacer(modifier = Modifier.width(6.dp))
                StepButton("+") {
                    // Here the check is greater-or-equal, so 23 goes to 24 and 24 goes to 48.
                    // Counting up from one hour gives 1..23 and then whole days, and the minus
                    // button walks the same ladder back down.
                    AimonAppPreferences.setSessionCutoffHours(context, if (sessionCutoffHours >= 24) sessionCutoffHours + 24 else sessionCutoffHours + 1)
                }
            }
            SettingsDivider()
            // Each switch shows its parameter and only writes the preference. If the caller does
            // not pass the saved value back in, the switch stays where it was.
            SettingsToggleRow(Icons.Default.Forum, "Antigravity Sessions", "List Antigravity conversations", antigravitySessionsEnabled) {
                AimonAppPreferences.setAntigravitySessionsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.Forum, "Claude Sessions", "List Claude Code conversations", claudeSessionsEnabled) {
                AimonAppPreferences.setClaudeSessionsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.Forum, "Cursor Sessions", "List Cursor conversations", cursorSessionsEnabled) {
                AimonAppPreferences.setCursorSessionsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.Notifications, "Antigravity Alerts", "Alert when an Antigravity agent finishes or asks", antigravityNotificationsEnabled) {
                AimonAppPreferences.setAntigravityNotificationsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.Notifications, "Claude Alerts", "Alert when a Claude agent finishes or asks", claudeNotificationsEnabled) {
                AimonAppPreferences.setClaudeNotificationsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.Notifications, "Cursor Alerts", "Alert when a Cursor agent finishes or asks", cursorNotificationsEnabled) {
                AimonAppPreferences.setCursorNotificationsEnabled(context, it)
            }
            SettingsDivider()
            SettingsToggleRow(Icons.Default.DoneAll, "Auto-Approve Mobile Tools", "Run the tools of prompts sent from this phone without asking", autoApproveMobileTools) {
                AimonAppPreferences.setAutoApproveMobileTools(context, it)
            }
        }
    }
}

/** App update card: installed version, where the update flow stands, and the step it offers next. */
@Composable
fun updateSettingsItem(updateState: UpdateState, updateController: SelfUpdateController?) {
    SettingsCard(Color(0xFF818CF8), Color(0xFFEC4899)) {
        Column(modifier = Modifier.padding(20.dp)) {
            SettingsCardHeader(
                Icons.Default.SystemUpdateAlt, Color(0xFF312E81), Color(0xFFA5B4FC), "App Update",
                "Installed v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(formatSelfUpdateStatusText(updateState), color = Color(0xFFE5E7EB), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // The bar appears only when the total size is known, which also keeps the division off
            // a zero total. For example 5 MB of 10 MB gives 0.5, and coerceIn holds any overshoot
            // at 1.
            if (updateState is UpdateState.Downloading && updateState.totalBytes > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { (updateState.downloadedBytes.toFloat() / updateState.totalBytes).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF818CF8),
                    trackColor = Color(0xFF27272A)
                )
            }
            // Without a controller the card shows only the status line and progress bar, with no
            // action buttons.
            if (updateController == null) return@Column
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each state offers only the next step of the flow. A download, an install or a
                // check in progress offers no button at all.
                when (updateState) {
                    is UpdateState.Available ->
                        CardButton("Download & Install", Modifier.weight(1f)) { updateController.downloadAndInstall() }
                    is UpdateState.PermissionRequired -> {
                        // The first button opens the system setting that allows installs, and the
                        // second resumes the install once that setting has been changed.
                        CardButton("Allow Installs", Modifier.weight(1f)) { updateController.openUnknownSourcesSettings() }
                        CardButton("Continue", Modifier.weight(1f)) { updateController.proceedWithInstallAfterPermission() }
                    }
                    is UpdateState.ReadyToInstall ->
                        CardButton("Install", Modifier.weight(1f)) { updateController.installReadyApk(updateState.apkFile, updateState.manifest) }
                    is UpdateState.Downloading, is UpdateState.Installing, UpdateState.Checking -> Unit
                    else -> {
                        // The else branch covers Idle, UpToDate and Error, so each of them offers
                        // a fresh check.
                        CardButton("Check for Updates", Modifier.weight(1f)) { updateController.checkForUpdates() }
                        // Retry appears only for an error that still holds a manifest. It calls
                        // the same downloadAndInstall as the Available state.
                        if (updateState is UpdateState.Error && updateState.recoverableManifest != null) {
                            CardButton("Retry", Modifier.weight(1f)) { updateController.downloadAndInstall() }
                        } else if (updateState is UpdateState.UpToDate) {
                            // Reinstall appears only when the app is up to date, next to the check
                            // button.
                            CardButton("Reinstall", Modifier.weight(1f)) { updateController.reinstall() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Default provider and model for new chats. Picking a model stores it for that provider and
 * hands it to [onDefaultModelChanged].
 */
@Composable
fun defaultModelSettingsItem(
    context: Context,
    defaultProvider: String,
    onDefaultModelChanged: (String) -> Unit,
    defaultModelId: String,
    defaultClaudeModelId: String,
    defaultCursorModelId: String
) {
    // Any provider id other than claude or cursor falls back to the Antigravity model list and
    // defaultModelId.
    val (options, selectedId) = when (defaultProvider) {
        "claude" -> CLAUDE_MODEL_OPTIONS to defaultClaudeModelId
        "cursor" -> CURSOR_MODEL_OPTIONS to defaultCursorModelId
        else -> AVAILABLE_MODEL_OPTIONS to defaultModelId
    }
    SettingsCard(Color(0xFFF59E0B), Color(0xFF6C5CE7)) {
        Column(modifier = Modifier.padding(20.dp)) {
            SettingsCardHeader(Icons.Default.SmartToy, Color(0xFF78350F), Color(0xFFFCD34D), "Default Provider & Model", "Used when starting a new chat")
            Spacer(modifier = Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These ids must match the branches of the when blocks above and below, or a pick
                // would save under the fallback provider.
                listOf("antigravity" to "Antigravity", "claude" to "Claude", "cursor" to "Cursor").forEach { (id, label) ->
                    val selected = defaultProvider == id
                    OutlinedButton(
                        onClick = { AimonAppPreferences.setDefaultProvider(context, id) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, if (selected) Color(0xFFF59E0B) else Color(0xFF374151)),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) Color(0xFF292013) else Color.Transparent,
                            contentColor = if (selected) Color(0xFFFCD34D) else Color(0xFF9CA3AF)
                        )
                    ) { Text(label, fontSize = 12.sp, maxLines = 1) }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Each row draws one option of the list chosen for the current provider. The radio
            // button is on when the option id equals that provider's stored default.
            options.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // This when repeats the choice made when the list was built, so a pick
                            // is saved for the provider whose list is on screen.
                            when (defaultProvider) {
                                "claude" -> AimonAppPreferences.setDefaultClaudeModelId(context, option.id)
                                "cursor" -> AimonAppPreferences.setDefaultCursorModelId(context, option.id)
                                else -> AimonAppPreferences.setDefaultModelId(context, option.id)
                            }
                            // The callback runs after the preference has been written, and it gets
                            // the same id.
                            onDefaultModelChanged(option.id)
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick leaves the tap to the row's clickable, so one tap is handled
                    // once and the whole row is the target.
                    RadioButton(
                        selected = option.id == selectedId,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = Color(0xFFF59E0B), unselectedColor = Color(0xFF6B7280))
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(option.label, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        Text(option.subtitle, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** Gateway connection card: URL, biometric lock, scan / disconnect, and the crash logs. */
@Composable
fun LazyItemScope.deviceSettingsItem(
    context: Context,
    savedUrl: String?,
    biometricLockEnabled: Boolean,
    onScanQRClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    hasCrashLogs: Boolean,
    onHasCrashLogsChange: (Boolean) -> Unit
) {
    // CallerState passes the crash-log flag to the card as a MutableState. Reads give hasCrashLogs
    // and writes go to onHasCrashLogsChange, so the caller stays the owner of the flag.
    ConnectionCardItem(
        context,
        savedUrl,
        rememberUpdatedState(biometricLockEnabled),
        onScanQRClick,
        onDisconnectClick,
        CallerState(hasCrashLogs, onHasCrashLogsChange)
    )(this)
}

/**
 * Server configuration card, shown once a server URL is known. The two switches write through to
 * the screen; the card saves (POST /api/config), prunes and reloads by itself, on its own copies of
 * the other values, which take the screen's value again whenever that changes. The screen's own
 * PATCH and prune ([onPatch], [onPrune]) are therefore not needed here.
 */
@Composable
fun LazyItemScope.serverSettingsItem(
    savedUrl: String?,
    coroutineScope: CoroutineScope,
    gson: Gson,
    httpClient: OkHttpClient,
    dbSizeBytes: Long,
    serverCfgLoaded: Boolean,
    staleLocksCount: Int,
    serverStatusMsg: String?,
    allowCliNewSessionSpawn: Boolean,
    serverCfgBusy: Boolean,
    strictPresenceFdCheck: Boolean,
    onAllowCliChange: (Boolean) -> Unit,
    onStrictChange: (Boolean) -> Unit,
    @Suppress("UNUSED_PARAMETER") onPatch: (Map<String, Any>?) -> Unit,
    @Suppress("UNUSED_PARAMETER") onPrune: () -> Unit
) {
    // The saved URL wins if it is not blank, otherwise the view model's current base URL is used
    // if it is not blank. All trailing slashes are trimmed, and with neither URL present nothing
    // is drawn.
    val base = (savedUrl?.takeIf { it.isNotBlank() } ?: AimonViewModel.currentBaseUrl.takeIf { it.isNotBlank() })
        ?.trimEnd('/') ?: return
    // Only the two switch values are CallerState and write back to the screen. The size, loaded
    // flag, lock count, status message and busy flag are local copies that the card may overwrite
    // until the screen's value changes.
    ServerConfigCardItem(
        base,
        coroutineScope,
        gson,
        httpClient,
        rememberCopyOf(dbSizeBytes),
        rememberCopyOf(serverCfgLoaded),
        rememberCopyOf(staleLocksCount),
        rememberCopyOf(serverStatusMsg),
        CallerState(allowCliNewSessionSpawn, onAllowCliChange),
        rememberCopyOf(serverCfgBusy),
        CallerState(strictPresenceFdCheck, onStrictChange)
    )(this)
}

/** One line per update state, e.g. "v1.4.0 available" or "Downloading v1.4.0… 42%". */
fun formatSelfUpdateStatusText(state: UpdateState): String = when (state) {
    // UpToDate shows the remote manifest's version when there is one, and the installed version
    // name otherwise. For an unknown size, 1572864 downloaded bytes read "1.5 MB".
    UpdateState.Idle -> "Not checked yet"
    UpdateState.Checking -> "Checking for updates…"
    is UpdateState.UpToDate -> "Up to date (v${state.remoteManifest?.versionName ?: BuildConfig.VERSION_NAME})"
    is UpdateState.Available -> "v${state.manifest.versionName} available"
    // Without a known size the count of megabytes stands in for the percentage.
    is UpdateState.Downloading -> "Downloading v${state.manifest.versionName}… " +
        if (state.totalBytes > 0) "${state.downloadedBytes * 100 / state.totalBytes}%"
        else String.format(Locale.US, "%.1f MB", state.downloadedBytes / 1048576.0)
    is UpdateState.PermissionRequired -> "v${state.manifest.versionName} downloaded: allow installs from this app to continue"
    is UpdateState.ReadyToInstall -> "v${state.manifest.versionName} ready to install"
    is UpdateState.Installing -> "Installing v${state.manifest.versionName}…"
    is UpdateState.Error -> "Error: ${state.message}"
}

/**
 * A value the caller keeps, seen as a MutableState by the card contents: reads give the value of
 * this composition, writes go to the caller's setter (and come back as the next value).
 */
private class CallerState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The getter always returns the value captured when this instance was built. After a write,
     * the new value shows only once the caller composes again and builds a new CallerState.
     */
    override var value: T
        get() = current
        set(v) = onChange(v)

    /**
     * Destructuring yields the value and the caller's setter, as it does for an ordinary
     * MutableState.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/** A state of the card's own that starts from [value] and takes it again whenever it changes. */
@Composable
private fun <T> rememberCopyOf(value: T): MutableState<T> {
    // remember keeps one state across recompositions, and the initial value is used only on the
    // first composition.
    val state = remember { mutableStateOf(value) }
    // The effect runs again only when value differs from the previous key, and then copies it in.
    // The copy takes the new value only after that composition. If the caller passes the same
    // value again, a write the card made in between is kept.
    LaunchedEffect(value) { state.value = value }
    return state
}

/** A dark card with a gradient border, as the Settings and Telemetry cards are drawn. */
@Composable
internal fun SettingsCard(from: Color, to: Color, content: @Composable ColumnScope.() -> Unit) {
    // The border is a horizontal gradient from the first colour to the second, over a fixed dark
    // container. The content lambda becomes the Card's ColumnScope content.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
        border = BorderStroke(1.dp, Brush.horizontalGradient(listOf(from, to))),
        content = content
    )
}

/**
 * Draws the card title row: the icon in a 32dp circle of iconBg, then the bold title over a grey
 * subtitle.
 */
@Composable
private fun SettingsCardHeader(icon: ImageVector, iconBg: Color, iconTint: Color, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(32.dp).background(iconBg, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = iconTint, modifier = Modifier.size(18.dp))
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A divider with 10dp above and below, placed between the rows of a card.
 */
@Composable
private fun SettingsDivider() {
    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFF1F2430))
}

/**
 * A compact outlined button for the cutoff steppers; the smaller padding keeps the two buttons
 * next to the label text.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF38BDF8))
    ) { Text(label, fontSize = 16.sp) }
}

/**
 * Labels are held to one line. The width comes from the modifier, and callers pass weight(1f) so
 * the buttons in a row share its width equally.
 */
@Composable
private fun CardButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF818CF8))
    ) { Text(label, maxLines = 1) }
}
