package dev.fenvomex.antimatter.feature.connect

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** What a scanned code asks for. */
internal sealed class ScannedCode {
    /** Pair with the monitoring server at host:port using its pairing secret. */
    data class Pair(val host: String, val port: Int, val secret: String) : ScannedCode()

    /** Connect to a gateway. */
    data class Connect(
        val url: String,
        val clientId: String?,
        val clientSecret: String?,
        val token: String?,
        val pubKey: String?
    ) : ScannedCode()
}

/**
 * Reads a code's text the way the app's links are read: `aimon://pair?host&port&secret` pairs
 * (loopback and 3883 stand in for a missing host or port), a connect link
 * (`antimatter://connect` or `https://links.example/connect`) needs both url and token, and a JSON
 * payload needs a url (token, cfId, cfSecret and pubKey are optional). Anything else is null.
 */
internal fun decodeScannedCode(text: String): ScannedCode? {
    val raw = text.trim()
    if (raw.startsWith("{")) {
        val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        fun field(name: String) = json.stringOrNull(name)?.takeIf { it.isNotBlank() }
        val url = field("url") ?: return null
        return ScannedCode.Connect(url, field("cfId"), field("cfSecret"), field("token"), field("pubKey"))
    }
    val uri = Uri.parse(raw)
    val isPair = uri.scheme == "aimon" && (uri.host == "pair" || uri.path == "/pair")
    val isConnect = (uri.scheme == "antimatter" && uri.host == "connect") ||
        (uri.scheme == "https" && uri.host == "links.example" && uri.path?.startsWith("/connect") == true)
    return when {
        isPair -> ScannedCode.Pair(
            host = uri.getQueryParameter("host") ?: "127.0.0.1",
            port = uri.getQueryParameter("port")?.toIntOrNull() ?: 3883,
            secret = uri.getQueryParameter("secret").orEmpty()
        )
        isConnect -> {
            val url = uri.getQueryParameter("url") ?: return null
            val token = uri.getQueryParameter("token") ?: return null
            ScannedCode.Connect(url, null, null, token, uri.getQueryParameter("pubkey"))
        }
        else -> null
    }
}

private fun JsonObject.stringOrNull(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * Scanning a gateway or pairing code. The camera is a device this build has no decoder for, so
 * its place is taken by a stand-in field that receives the code's text; everything after that is
 * the screen's own decoding. A pair code, or host/port/PIN typed in below, pairs through [onPair];
 * when pairing returns a token the app connects to that server with it through [onScanned].
 */
@Composable
fun QRScannerScreen(
    onScanned: (url: String, clientId: String?, clientSecret: String?, token: String?, pubKey: String?) -> Unit,
    onClose: () -> Unit,
    onPair: (host: String, port: Int, pin: String, onResult: (Boolean, String?, String?) -> Unit) -> Unit
) {
    var scannedText by remember { mutableStateOf("") }
    var pairHost by remember { mutableStateOf("") }
    var pairPort by remember { mutableStateOf("3883") }
    var pairPin by remember { mutableStateOf("") }
    // The line under the fields: an unreadable code, a pairing under way, or its result.
    var message by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }

    fun pair(host: String, port: Int, pin: String) {
        isError = false
        message = "Pairing with $host:$port…"
        onPair(host, port, pin) { ok, token, err ->
            if (ok && !token.isNullOrBlank()) {
                message = "Paired with $host:$port"
                // A host typed with https:// was paired over TLS, and is connected to the same way.
                onScanned(if (host.startsWith("https://")) "$host:$port" else "http://$host:$port", null, null, token, null)
            } else {
                isError = true
                message = err ?: "Pairing failed"
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D12))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Scan QR Code",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, "Close scanner", tint = Color.White)
            }
        }
        OutlinedTextField(
            value = scannedText,
            onValueChange = { scannedText = it },
            label = { Text("Camera stand-in: scanned code text") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        Button(
            onClick = {
                when (val code = decodeScannedCode(scannedText)) {
                    is ScannedCode.Pair -> pair(code.host, code.port, code.secret)
                    is ScannedCode.Connect -> onScanned(code.url, code.clientId, code.clientSecret, code.token, code.pubKey)
                    null -> {
                        isError = true
                        message = "Unreadable code: not a gateway or pairing QR"
                    }
                }
            },
            enabled = scannedText.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Read Code") }

        HorizontalDivider(color = Color(0xFF1F2430))
        Text("Pair manually", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = pairHost,
            onValueChange = { pairHost = it },
            label = { Text("Host") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = pairPort,
                onValueChange = { pairPort = it },
                label = { Text("Port") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            OutlinedTextField(
                value = pairPin,
                onValueChange = { pairPin = it },
                label = { Text("PIN") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
        }
        OutlinedButton(
            onClick = { pair(pairHost.trim(), pairPort.trim().toIntOrNull() ?: 3883, pairPin.trim()) },
            enabled = pairHost.isNotBlank() && pairPin.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Pair") }

        message?.let {
            Text(it, color = if (isError) Color(0xFFEF4444) else Color(0xFF34D399), style = MaterialTheme.typography.bodySmall)
        }
    }
}
