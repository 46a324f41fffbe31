/*
 * Renders the body of a telemetry summary card from one AgentTelemetryOverview. It shows a title
 * row with a status dot, then three label-over-value stat columns for sessions, tool calls and
 * events, then an optional platforms line. Every value is read straight from the argument, and no
 * state is kept, so the output depends only on the overview passed in.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content. It builds its own
 * inner Column with 18 dp padding around the whole card body.
 */
@Composable
fun ColumnScope.TelemetryOverviewCardContent(overview: AgentTelemetryOverview) {
    Column(modifier = Modifier.padding(18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Agent Telemetry Overview",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Shown as active once any session or event has been recorded.
            StatusDot(overview.totalSessions > 0 || overview.totalEvents > 0)
        }
        Spacer(modifier = Modifier.height(14.dp))
        // SpaceBetween spreads the three stats with equal gaps between them, putting the first
        // flush left and the last flush right. Top alignment keeps the three labels level even if
        // one value takes more height.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text("Sessions:", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                // Both session counts go in one string, so totalSessions 12 and activeSessions 3
                // render as "12 (3 active)".
                Text(
                    text = "${overview.totalSessions} (${overview.activeSessions} active)",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column {
                Text("Tool Calls:", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                Text(
                    text = overview.totalToolCalls.toString(),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column {
                Text("Events:", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
                Text(
                    text = overview.totalEvents.toString(),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // When the list is empty, both the spacer and the platforms line are left out, so the card
        // ends right after the stats row.
        if (overview.platforms.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            // Entries are joined with a bullet separator, so ["cli", "web"] becomes "Platforms:
            // cli • web".
            Text(
                text = "Platforms: ${overview.platforms.joinToString(" • ")}",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
