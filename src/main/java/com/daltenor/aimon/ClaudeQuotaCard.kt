/*
 * Renders the Claude part of a quota snapshot as a bordered card. It derives an online flag, a
 * badge label and a badge style from the status and its first account, then passes them with the
 * raw data to ClaudeCardContent. The snapshot, clock and formatter are fixed per instance.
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

class ClaudeQuotaCard(
    private val quotaStatus: QuotaStatus,
    private val nowMs: Long,
    private val numberFormat: NumberFormat
) {
    @Composable
    fun LazyItemScope.Content() {
        val claude = quotaStatus.claude
        // Only the first account drives the card; an empty or missing list yields null.
        val primaryAccount = claude?.accounts?.firstOrNull()
        // Online needs a present, enabled status and a first account whose hasData is true, so a
        // null hasData counts as offline.
        val isClaudeOnline = claude != null && claude.enabled && primaryAccount?.hasData == true
        // Disabled is checked first, so a null or disabled status reads Disabled even when
        // accounts exist.
        val tierBadgeText = when {
            claude?.enabled != true -> "Disabled"
            primaryAccount == null -> "No account"
            else -> primaryAccount.displayTierName
        }
        // Matching ignores case, so Enterprise gives cyan, while a null or unknown tier gives
        // neutral.
        val tierBadgeStyle = when (primaryAccount?.planTier?.lowercase()) {
            "enterprise" -> "cyan"
            "personal" -> "magenta"
            else -> "neutral"
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
            border = BorderStroke(1.dp, Brush.horizontalGradient(listOf(Color(0xFFD97706), Color(0xFFEC4899))))
        ) {
            ClaudeCardContent(
                isClaudeOnline = isClaudeOnline,
                tierBadgeText = tierBadgeText,
                tierBadgeStyle = tierBadgeStyle,
                claude = claude,
                primaryAccount = primaryAccount,
                nowMs = nowMs,
                numberFormat = numberFormat
            )
        }
    }
}
