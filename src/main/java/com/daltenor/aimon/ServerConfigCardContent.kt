/*
 * Renders a settings card that shows server telemetry figures and lets the user flip two
 * server-side flags, prune telemetry or reload the config. Every piece of state lives in
 * MutableState holders owned by the caller. This composable reads those holders to draw and passes
 * the same holders to updateServerConfigPatch, pruneServerTelemetry and fetchServerConfig, so
 * whatever those calls write to them appears here on the next recomposition. A toggle change
 * updates the local flag first and then sends a one-key patch map. The two buttons stay disabled
 * while serverCfgBusy is true.
 */
package com.daltenor.aimon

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
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/** Card content for server routing toggles and telemetry hygiene actions. */
@Composable
internal fun ColumnScope.ServerConfigCardContent(
    baseUrl: String,
    coroutineScope: CoroutineScope,
    gson: Gson,
    httpClient: OkHttpClient,
    dbSizeBytes: MutableState<Long>,
    serverCfgLoaded: MutableState<Boolean>,
    staleLocksCount: MutableState<Int>,
    serverStatusMsg: MutableState<String?>,
    allowCliNewSessionSpawn: MutableState<Boolean>,
    serverCfgBusy: MutableState<Boolean>,
    strictPresenceFdCheck: MutableState<Boolean>,
) {
    // This inner Column supplies the card's 20 dp padding and stacks the header, status line,
    // toggles and buttons from the top.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A 32 dp circular badge whose contentAlignment centres the 18 dp icon inside it.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        color = Color(0xFF7F1D1D),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services do not announce it.
                Icon(
                    Icons.Default.BugReport,
                    null,
                    Modifier.size(18.dp),
                    Color(0xFFFCA5A5),
                )
            }

            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title column all the row width left after the badge and spacer,
            // so long text wraps instead of running past the card edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "Server Routing & Telemetry Hygiene",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Until serverCfgLoaded is true, a fixed description replaces the figures, so the
                // initial values of dbSizeBytes and staleLocksCount are never shown as data. Bytes
                // are divided by 1048576 (1024 × 1024) and shown to two decimals; for example,
                // 5,242,880 bytes becomes "5.00 MB". String.format uses the default locale, so the
                // decimal separator may be a comma.
                Text(
                    if (serverCfgLoaded.value) "telemetry.db: ${"%.2f".format(dbSizeBytes.value / 1048576.0)} MB · Stale locks: ${staleLocksCount.value}"
                    else "Dynamic aimon.cfg controls & SQLite telemetry hygiene",
                    color = Color(0xFF9CA3AF),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Status message
        if (serverStatusMsg.value?.isNotBlank() == true) {
            // The message and its spacer appear only when the message is non-null and contains a
            // non-whitespace character; a null, empty or blank string hides both.
            Spacer(Modifier.height(8.dp))
            Text(
                serverStatusMsg.value!!,
                color = Color(0xFF34D399),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(14.dp))

        // Toggles
        SettingsToggleRow(
            icon = Icons.Default.Memory,
            title = "Allow New CLI Session Spawn in Workspace",
            subtitle = "Allow spawning a new CLI session when starting a fresh conversation",
            checked = allowCliNewSessionSpawn.value,
            onCheckedChange = remember(baseUrl, coroutineScope, gson, httpClient) {
                { checked: Boolean ->
                    allowCliNewSessionSpawn.value = checked
                    // The switch state is set before the request, so the UI reflects the choice at
                    // once, and the patch map carries only this one key. remember rebuilds the
                    // lambda only when baseUrl, coroutineScope, gson or httpClient change; the
                    // state holders are captured by reference.
                    updateServerConfigPatch(coroutineScope, baseUrl, serverCfgBusy, gson, httpClient, serverStatusMsg, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded, mapOf("allow_cli_new_session_spawn" to checked))
                }
            },
        )
        // padding(0.dp, 10.dp) means no horizontal inset and 10 dp above and below, which
        // separates the two toggle rows.
        HorizontalDivider(
            Modifier.padding(0.0.dp, 10.dp),
            color = Color(0xFF1F2430),
        )
        SettingsToggleRow(
            icon = Icons.Default.Dns,
            title = "Strict /proc/<pid>/fd Presence Lock Check",
            subtitle = "Verify live FD ownership before treating presence/*.lock as locked",
            checked = strictPresenceFdCheck.value,
            onCheckedChange = remember(baseUrl, coroutineScope, gson, httpClient) {
                { checked: Boolean ->
                    strictPresenceFdCheck.value = checked
                    // Follows the same pattern as the first toggle, but sends only
                    // strict_presence_fd_check with the new value.
                    updateServerConfigPatch(coroutineScope, baseUrl, serverCfgBusy, gson, httpClient, serverStatusMsg, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded, mapOf("strict_presence_fd_check" to checked))
                }
            },
        )
        Spacer(Modifier.height(14.dp))

        // Action buttons
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both buttons read serverCfgBusy, so neither a prune nor a refresh can be started
            // while it is true. weight(1f) makes this button fill the width that the Refresh
            // button leaves.
            Button(
                onClick = remember(baseUrl, coroutineScope, gson, httpClient) {
                    {
                        // Receives the same state holders as the patch call, so its results can
                        // update the header figures, both toggles and the status line.
                        pruneServerTelemetry(coroutineScope, baseUrl, serverCfgBusy, gson, httpClient, serverStatusMsg, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !serverCfgBusy.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFDC2626),
                    contentColor = Color.White,
                ),
            ) {
                Text("Prune Telemetry")
            }
            OutlinedButton(
                onClick = remember(baseUrl, coroutineScope, httpClient) {
                    {
                        // fetchServerConfig is given neither gson, serverCfgBusy nor the status
                        // message holder, so its remember is keyed on three values instead of
                        // four.
                        fetchServerConfig(coroutineScope, baseUrl, httpClient, allowCliNewSessionSpawn, strictPresenceFdCheck, dbSizeBytes, staleLocksCount, serverCfgLoaded)
                    }
                },
                enabled = !serverCfgBusy.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFF38BDF8),
                ),
            ) {
                Text("Refresh")
            }
        }
    }
}
