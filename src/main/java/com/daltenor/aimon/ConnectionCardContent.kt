/*
 * Renders the gateway card body: a header with the saved URL, a biometric-lock switch, scan and
 * disconnect buttons, and a crash-log row. Connection actions go back to the caller through the
 * two callbacks, and the lock switch only writes a preference. The crash-log row calls
 * LocalCrashHandler directly and reads hasCrashLogs to choose its colours, its text and whether
 * Clear is shown. The ColumnScope receiver is not used for placement, since everything sits in
 * this composable's own padded Column.
 */
package com.daltenor.aimon

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler

/**
 * The caller owns hasCrashLogs. This screen writes false into it after clearing the logs.
 */
@Composable
internal fun ColumnScope.ConnectionCardContent(
    context: Context,
    savedUrl: String?,
    biometricLockEnabled: State<Boolean>,
    onScanQRClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    hasCrashLogs: MutableState<Boolean>,
) {
    // All content is laid out here with a 20dp inset, and no modifier comes from the receiver
    // scope.
    Column(modifier = Modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(32.dp).background(Color(0xFF064E3B), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the title text beside it already
                // names the section.
                Icon(
                    Icons.Default.Dns,
                    null,
                    tint = Color(0xFF6EE7B7),
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    "Gateway Connection & Security",
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null URL shows the "Not connected" label.
                Text(
                    savedUrl ?: "Not connected",
                    color = Color(0xFF34D399),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // The toggle callback below is wrapped in remember keyed on context. SettingsToggleRow
        // therefore gets the same lambda instance across recompositions, and a new one only when
        // the context changes.
        Spacer(Modifier.height(14.dp))
        // The callback only writes the preference and never sets biometricLockEnabled, so the
        // switch moves only when that State is updated from outside.
        SettingsToggleRow(
            Icons.Default.Fingerprint,
            "Biometric App Lock On/Off",
            "Require fingerprint / biometric unlock when opening the app",
            biometricLockEnabled.value,
            remember(context) {
                { checked: Boolean -> AimonAppPreferences.setBiometricLockEnabled(context, checked) }
            },
        )
        Spacer(Modifier.height(14.dp))
        // Both buttons take weight(1f), so they split the row equally after the 10dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The click goes straight to the caller. This screen never changes savedUrl itself, so
            // the header label changes only when the caller passes a new value.
            OutlinedButton(
                onClick = onScanQRClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF38BDF8)),
            ) { Text("🔗 SCAN QR CODE") }
            OutlinedButton(
                onClick = onDisconnectClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444)),
            ) { Text("Disconnect") }
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 14.dp),
            color = Color(0xFF1F2430),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The status side takes the leftover width, which keeps the Send Logs and Clear
            // buttons pinned to the right end.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same hasCrashLogs read picks amber for pending logs and grey otherwise. The
                // text below uses the same flag, so the icon and the message always agree.
                Icon(
                    Icons.Default.BugReport,
                    null,
                    tint = if (hasCrashLogs.value) Color(0xFFF59E0B) else Color(0xFF9CA3AF),
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (hasCrashLogs.value) "Unsent crash log available" else "No recent crash logs",
                    color = if (hasCrashLogs.value) Color(0xFFFDE68A) else Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = remember(context) {
                        {
                            // The unsent-log check runs at click time instead of trusting
                            // hasCrashLogs, so Send Logs still shares a log written after that
                            // state was last set, and shows a toast when none exists.
                            if (LocalCrashHandler.hasUnsentLogs(context)) LocalCrashHandler.shareLatestCrashLog(context)
                            else Toast.makeText(context, "No crash logs recorded", Toast.LENGTH_SHORT).show()
                            // Keeps the lambda typed as () -> Unit whatever shareLatestCrashLog
                            // returns, as onClick requires.
                            Unit
                        }
                    },
                ) { Text("Send Logs") }
                // Clear appears only while hasCrashLogs is true. Send Logs is always shown.
                if (hasCrashLogs.value) {
                    // The remembered lambda is keyed only on context, so it keeps the hasCrashLogs
                    // object it saw when first created. It relies on the caller passing the same
                    // MutableState on each composition.
                    TextButton(
                        onClick = remember(context) {
                            {
                                // Storage is cleared before the state flips. Setting hasCrashLogs
                                // to false hides this Clear button and greys the status icon and
                                // text on the next recomposition.
                                LocalCrashHandler.clearCrashLogs(context)
                                hasCrashLogs.value = false
                                // The toast comes after the state flip and does not depend on what
                                // clearCrashLogs did.
                                Toast.makeText(context, "Crash logs cleared", Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) { Text("Clear") }
                }
            }
        }
    }
}
