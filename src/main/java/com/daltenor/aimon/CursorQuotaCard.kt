/*
 * Renders the Cursor part of a quota snapshot as a full-width bordered card whose body comes from
 * CursorQuotaDetails, using the snapshot, time and formatter given at construction.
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

class CursorQuotaCard(
    private val quotaStatus: QuotaStatus,
    private val nowMs: Long,
    private val numberFormat: NumberFormat
) {
    @Composable
    fun LazyItemScope.Content() {
        val cur = quotaStatus.cursor
        // The card is online only when a Cursor entry exists and its isAuthenticated is true, and
        // a null entry counts as offline.
        val isCursorOnline = cur?.isAuthenticated == true

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
            border = BorderStroke(1.dp, Brush.horizontalGradient(listOf(Color(0xFFEC4899), Color(0xFF6C5CE7))))
        ) {
            // The possibly null entry is passed on, so CursorQuotaDetails also handles the offline
            // case.
            CursorQuotaDetails(isCursorOnline, cur, nowMs, numberFormat)
        }
    }
}
