package com.daltenor.aimon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Title row of a provider card: the bold title, an online dot and a pill badge. The badge colour
 * comes from [badgeColorKey]: "cyan", "magenta", anything else is neutral grey.
 */
@Composable
fun ProviderCardHeader(
    title: String,
    isOnline: Boolean,
    badgeText: String,
    badgeColorKey: String
) {
    val (badgeBg, badgeFg) = when (badgeColorKey) {
        "cyan" -> Color(0xFF083344) to Color(0xFF22D3EE)
        "magenta" -> Color(0xFF500724) to Color(0xFFF472B6)
        else -> Color(0xFF1F2937) to Color(0xFF9CA3AF)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            StatusDot(isOnline)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        Box(
            modifier = Modifier
                .background(badgeBg, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 3.dp)
        ) {
            Text(text = badgeText, color = badgeFg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Small round indicator: emerald while [active], grey otherwise. */
@Composable
fun StatusDot(active: Boolean) {
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(if (active) Color(0xFF10B981) else Color(0xFF4B5563), CircleShape)
    )
}

/**
 * Draws a thin white tick over a progress track at [idealFraction] of its width, where the bar
 * would stand at an even pace through its window. A null fraction draws nothing. The tick is kept
 * inside the bounds, since the track is clipped.
 */
fun Modifier.drawIdealPaceMarker(idealFraction: Float?): Modifier =
    if (idealFraction == null) this else drawWithContent {
        drawContent()
        val stroke = 2.dp.toPx()
        val x = (size.width * idealFraction.coerceIn(0f, 1f)).coerceIn(stroke / 2, size.width - stroke / 2)
        drawLine(Color.White.copy(alpha = 0.9f), Offset(x, 0f), Offset(x, size.height), strokeWidth = stroke)
    }
