/*
 * Draws two parts of a spend card: a tile with a label, a dollar cost and a token count, and a bar
 * chart of cost per day. The chart finds the largest cost once, sizes each bar as a share of that
 * peak and prints the peak in its header. CursorQuotaDetails reuses the chart for daily spend by
 * mapping its own points into ClaudeDailyPoint and passing a different title.
 */
package com.daltenor.aimon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** One spend tile of the Claude card: the window label, its cost and its token count. */
@Composable
fun ClaudeWindowTile(label: String, costUsd: Double, tokens: Long, modifier: Modifier = Modifier) {
    // The clip comes before the background so the fill takes the rounded shape. The border uses
    // the same shape, and the padding comes last, so the content sits inside the border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF181B24))
            .border(1.dp, Color(0xFF252A37), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Column {
            Text(text = label, color = Color(0xFF9CA3AF), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(4.dp))
            // Locale.US keeps a dot as the decimal separator on any device locale, so 3.456 shows
            // as "$3.46" and never as "$3,46".
            Text(
                text = "$" + String.format(Locale.US, "%.2f", costUsd),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(text = "${formatClaudeTokens(tokens)} tokens", color = Color(0xFF6B7280), fontSize = 11.sp)
        }
    }
}

/**
 * Bar chart of the estimated cost per day, oldest first, each bar scaled to the dearest day. The
 * first and last day label the ends, and the peak cost stands above the bars.
 */
@Composable
fun ClaudeDailyCostChart(days: List<ClaudeDailyPoint>, title: String = "DAILY EST. COST") {
    // The 0.01 floor keeps an all-zero series from dividing by zero.
    val maxCost = maxOf(days.maxOfOrNull { it.estCostUsd } ?: 0.0, 0.01)
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            )
            // The peak shows maxCost after its floor, so an all-zero series reads "peak $0.01"
            // rather than "$0.00".
            Text(
                text = "peak $" + String.format(Locale.US, "%.2f", maxCost),
                color = Color(0xFF6B7280),
                fontSize = 11.sp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Bottom alignment makes each bar grow up from a shared baseline inside the fixed 64dp
        // row.
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            days.forEach { day ->
                // A day without cost still gets a 2% stub, so every day keeps its slot visible.
                val ratio = (day.estCostUsd / maxCost).coerceIn(0.02, 1.0).toFloat()
                // Every bar gets an equal weight share of the width, less the 2dp gaps, and a
                // height fraction of 64dp. For example, with a peak of 4.00, a 1.00 day gives a
                // ratio of 0.25 and a 16dp bar, and a 0.05 day gives 0.0125, which is raised to
                // 0.02, about 1.3dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(ratio)
                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFFEC4899), Color(0xFFF59E0B))))
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // first() throws on an empty list, so callers must pass at least one day.
            // CursorQuotaDetails checks isNotEmpty before calling.
            Text(text = days.first().dayStr, color = Color(0xFF6B7280), fontSize = 10.sp)
            // With a single day only the left label is drawn, so the same date never appears at
            // both ends.
            if (days.size > 1) Text(text = days.last().dayStr, color = Color(0xFF6B7280), fontSize = 10.sp)
        }
    }
}
