/*
 * Wraps the Antigravity part of a quota snapshot in a full-width rounded card with a gradient
 * border, and hands the card body to QuotaCardContent. The snapshot, number formatter and current
 * time are fixed when the object is built, so a new instance is needed to show newer data.
 */
package com.daltenor.aimon

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

class AntigravityQuotaCard(
    private val quotaStatus: QuotaStatus,
    private val numberFormat: NumberFormat,
    private val nowMs: Long
) {
    @Composable
    fun LazyItemScope.Content() {
        val ag = quotaStatus.antigravity
        // A missing Antigravity entry, or one whose isRunning is not true, counts as offline.
        val isAgOnline = ag?.isRunning == true

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
            border = BorderStroke(1.dp, Brush.horizontalGradient(listOf(Color(0xFF00CEC9), Color(0xFF6C5CE7))))
        ) {
            with(QuotaCardContent(isAgOnline, ag, numberFormat, nowMs)) { invoke() }
        }
    }
}
