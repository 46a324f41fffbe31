/*
 * Renders the telemetry tab as one scrolling list. The list holds a header row whose button
 * forwards to onRefresh, then an overview card, then four fixed monitor cards fed from the typed
 * sub-statuses of SatelliteStatus, then one row per entry in its monitors list. MonitorCard turns
 * each card's label/value pairs into rows. lastSeenText produces the age string used both on the
 * cards and on the discovered-monitor rows.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Tab 2: the agent telemetry overview, one status card per known monitor (meshmon, netmon,
 * embdevenv, abc80) and the list of all discovered monitors, with a refresh button.
 */
@Composable
fun TelemetryScreen(telemetryStatus: SatelliteStatus, onRefresh: () -> Unit) {
    // Captured once per composition so every "Last seen" in this pass uses the same reference; it
    // does not tick, so ages only advance when this screen recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    // Short aliases keep the MonitorCard argument lists readable; each card reads only from its
    // own sub-status.
    val mesh = telemetryStatus.meshmon
    val net = telemetryStatus.netmon
    val emb = telemetryStatus.embdevenv
    val abc = telemetryStatus.abc80

    // spacedBy applies between all lazy items, so the discovered-monitor rows further down also
    // get 16 dp gaps, and everything scrolls together with nothing pinned.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the free width and pushes the refresh button to the right edge.
                Text("Telemetry", style = MaterialTheme.typography.titleLarge, color = Color.White, modifier = Modifier.weight(1f))
                // Only forwards the click; what a refresh does is decided by the caller.
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }
        item {
            SettingsCard(Color(0xFF2DD4BF), Color(0xFF6C5CE7)) { TelemetryOverviewCardContent(telemetryStatus.overview) }
        }
        // The first five arguments are positional (title, online, endpoint, lastSeenEpoch,
        // nowSec); every pair after them becomes one row, in the order given.
        item {
            // Locale.US fixes the decimal point regardless of device locale, and the doubled %% is
            // a literal percent sign, so 12.345 renders as "12.3%".
            MonitorCard(
                "MeshMon", mesh.online, mesh.endpoint, mesh.lastSeenEpoch, nowSec,
                "Nodes" to "${mesh.activeNodes} / ${mesh.totalNodes}",
                "Battery avg" to "${mesh.batteryAvg}%",
                "Channel util" to String.format(Locale.US, "%.1f%%", mesh.channelUtil),
                "Channel" to mesh.channel,
                "Packet rate" to mesh.packetRate
            )
        }
        item {
            // Both rates are rounded to one decimal, e.g. 95.44 down and 20 up give "↓ 95.4 / ↑
            // 20.0 Mbps".
            MonitorCard(
                "NetMon", net.online, net.endpoint, net.lastSeenEpoch, nowSec,
                "WAN" to String.format(Locale.US, "↓ %.1f / ↑ %.1f Mbps", net.wanDownMbps, net.wanUpMbps),
                "Sessions" to net.activeSessions.toString(),
                "Blocked IPs" to net.blockedIps.toString(),
                "LAN rate" to net.lanRate
            )
        }
        item {
            // Voltage and current are shown as stored with a unit appended and no scaling, e.g.
            // 3300 gives "3300 mV".
            MonitorCard(
                "EmbDevEnv", emb.online, emb.endpoint, emb.lastSeenEpoch, nowSec,
                "Target" to emb.target,
                "MCU power" to if (emb.mcuPower) "On" else "Off",
                "Voltage" to "${emb.voltageMv} mV",
                "Current" to "${emb.currentMa} mA"
            )
        }
        item {
            // ABC80 gets a single row; a blank statusText shows as "--" through MonitorCard.
            MonitorCard("ABC80", abc.online, abc.endpoint, abc.lastSeenEpoch, nowSec, "Status" to abc.statusText)
        }
        item {
            // The heading and the empty message share one item, so the message sits 6 dp under the
            // heading instead of the list's 16 dp spacing.
            Text(
                "DISCOVERED MONITORS",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp
            )
            if (telemetryStatus.monitors.isEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text("No monitors discovered", color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
            }
        }
        // One row per discovered monitor, in list order.
        items(telemetryStatus.monitors) { m ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                StatusDot(m.online)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The name falls back from name to shortName to id, each skipped when blank,
                    // e.g. name "" and shortName "gw1" give "gw1", with " (this server)" appended
                    // when isSelf.
                    Text(
                        m.name.ifBlank { m.shortName.ifBlank { m.id } } + if (m.isSelf) " (this server)" else "",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Blank parts are dropped before joining, so a monitor with only an endpoint
                    // shows no stray separator; if both are blank the line is empty.
                    Text(
                        listOf(m.subsystem, m.endpoint).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Color(0xFF9CA3AF),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp
                    )
                }
                // Same age text as the cards, computed against the shared nowSec.
                Text(lastSeenText(m.lastSeenEpoch, nowSec), color = Color(0xFF6B7280), fontSize = 11.sp)
            }
        }
    }
}

/** Status card of one monitor: online dot, endpoint, last seen, then its own fields ("--" when blank). */
@Composable
private fun MonitorCard(
    title: String,
    online: Boolean,
    endpoint: String,
    lastSeenEpoch: Long,
    nowSec: Long,
    vararg fields: Pair<String, String>
) {
    // Only the first colour follows online, so the card's look changes with status while the
    // second stays fixed.
    SettingsCard(if (online) Color(0xFF10B981) else Color(0xFF374151), Color(0xFF06B6D4)) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(online)
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) lets the title take the free width so the Online/Offline label sits
                // at the right end.
                Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(
                    if (online) "Online" else "Offline",
                    color = if (online) Color(0xFF34D399) else Color(0xFF9CA3AF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The endpoint is printed as given, with no "--" fallback, so a blank endpoint leaves
            // an empty line.
            Text(endpoint, color = Color(0xFF9CA3AF), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            Text("Last seen: ${lastSeenText(lastSeenEpoch, nowSec)}", color = Color(0xFF6B7280), fontSize = 11.sp)
            Spacer(modifier = Modifier.height(10.dp))
            // A call with no pairs ends after the last-seen line and the spacer.
            fields.forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                    // Built strings such as "0 / 0" or "0%" are never blank, so only raw string
                    // fields such as a channel or target can show "--".
                    Text(value.ifBlank { "--" }, color = Color.White, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Last-seen epoch seconds as an age: 0 is "never", e.g. 3725 s before now gives "1h 2m ago". */
private fun lastSeenText(lastSeenEpoch: Long, nowSec: Long): String =
    if (lastSeenEpoch <= 0L) "never" else formatDurationSeconds(nowSec - lastSeenEpoch, "just now").let { if (it == "just now") it else "$it ago" }
