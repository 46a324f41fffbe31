/*
 * Shows a form for reaching a gateway: a URL, an optional Cloudflare Access client id and secret,
 * and a token or pairing secret. The form also shows the live connection state, the saved
 * profiles, and a button to check for app updates. The fields are local state, seeded once from
 * the arguments. Nothing on this screen connects by itself: Connect trims the fields and hands
 * them to onConnect, and every other action goes straight to its callback. Saved profiles can be
 * tapped to switch to them or deleted with their trash button.
 */
package dev.fenvomex.antimatter.feature.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.data.GatewayProfile
import dev.fenvomex.antimatter.core.network.BridgeWebSocket

// The gateway the app offers when none is saved: the monitoring server on this device.
private const val DEFAULT_GATEWAY_URL = "http://127.0.0.1:3883"

/**
 * Shown while no gateway URL is saved. Blank fields go out as null. What a token means (a short
 * one is a pairing secret) is the caller's business.
 */
@Composable
fun ConnectScreen(
    connectionState: BridgeWebSocket.ConnectionState,
    defaultUrl: String?,
    cfClientId: String?,
    cfClientSecret: String?,
    profiles: List<GatewayProfile>,
    onConnect: (url: String, clientId: String?, clientSecret: String?, token: String?) -> Unit,
    onScanQrClick: () -> Unit,
    onSwitchProfile: (GatewayProfile) -> Unit,
    onDeleteProfile: (GatewayProfile) -> Unit,
    onSelfUpdate: () -> Unit,
    updateStatusText: String?
) {
    // The remember has no keys, so these seeds are read only on first composition. A later change
    // to defaultUrl does not reset the field. A null or blank saved URL, such as "  ", falls back
    // to the local default.
    var url by remember { mutableStateOf(defaultUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_GATEWAY_URL) }
    // A saved id or secret of null shows as an empty field.
    var clientId by remember { mutableStateOf(cfClientId.orEmpty()) }
    var clientSecret by remember { mutableStateOf(cfClientSecret.orEmpty()) }
    // The token field always starts empty. No saved token is put back into it.
    var token by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D12))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Connect to Gateway", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // The state's text and colour are destructured from this when expression, so it must cover
        // every ConnectionState value.
        val (stateText, stateColor) = when (connectionState) {
            BridgeWebSocket.ConnectionState.CONNECTING -> "Connecting…" to Color(0xFFF59E0B)
            BridgeWebSocket.ConnectionState.CONNECTED -> "Connected" to Color(0xFF34D399)
            BridgeWebSocket.ConnectionState.ERROR -> "Connection failed" to Color(0xFFEF4444)
            BridgeWebSocket.ConnectionState.DISCONNECTED -> "Not connected" to Color(0xFF9CA3AF)
        }
        Text(stateText, color = stateColor, style = MaterialTheme.typography.bodySmall)

        // Each field writes only to its own local state. Nothing is sent until Connect is pressed.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            label = { Text("Gateway URL") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedTextField(
            value = clientId,
            onValueChange = { clientId = it },
            label = { Text("Cloudflare Access Client ID (optional)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // PasswordVisualTransformation masks the secret only on screen. The value held and passed
        // to onConnect is the plain text.
        OutlinedTextField(
            value = clientSecret,
            onValueChange = { clientSecret = it },
            label = { Text("Cloudflare Access Client Secret (optional)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("Token or pairing secret") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The URL is trimmed, and each optional field is trimmed and then sent as null when
            // blank. For example, " abc " becomes "abc" and "   " becomes null. The button is
            // disabled while the URL is blank, so the URL passed is never empty. It is also
            // disabled during CONNECTING, which prevents a second attempt while one is under way.
            Button(
                onClick = {
                    onConnect(
                        url.trim(),
                        clientId.trim().ifBlank { null },
                        clientSecret.trim().ifBlank { null },
                        token.trim().ifBlank { null }
                    )
                },
                enabled = url.isNotBlank() && connectionState != BridgeWebSocket.ConnectionState.CONNECTING,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Connect") }
            // Scan QR only forwards the tap. Any scanning and connecting happen in the caller.
            OutlinedButton(
                onClick = onScanQrClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF38BDF8))
            ) {
                Icon(Icons.Default.QrCodeScanner, null)
                Spacer(Modifier.width(6.dp))
                Text("Scan QR")
            }
        }

        // The profiles section, including its divider and heading, appears only when at least one
        // profile is saved.
        if (profiles.isNotEmpty()) {
            HorizontalDivider(color = Color(0xFF1F2430))
            Text("Saved profiles", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // Tapping a row asks to switch to that profile. The trash button in the row calls
            // onDeleteProfile instead.
            profiles.forEach { profile ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF18181B), RoundedCornerShape(12.dp))
                        .clickable { onSwitchProfile(profile) }
                        .padding(start = 14.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column takes the width left over, which keeps the delete button
                    // at the row's end even with a long URL.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(profile.name, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        Text(profile.url, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                    }
                    IconButton(onClick = { onDeleteProfile(profile) }) {
                        Icon(Icons.Default.Delete, "Delete profile ${profile.name}", tint = Color(0xFFEF4444))
                    }
                }
            }
        }

        HorizontalDivider(color = Color(0xFF1F2430))
        // The update check is offered whatever the connection state, since it only calls
        // onSelfUpdate.
        TextButton(onClick = onSelfUpdate) {
            Icon(Icons.Default.SystemUpdateAlt, null, tint = Color(0xFF38BDF8))
            Spacer(Modifier.width(6.dp))
            Text("Check for app updates", color = Color(0xFF38BDF8))
        }
        // The status line appears only while the caller supplies text for it.
        if (updateStatusText != null) {
            Text(updateStatusText, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(8.dp))
    }
}
