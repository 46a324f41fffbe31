/*
 * Lays out two lines from one reason string: a bold amber label, then body text. Both wordings
 * come from resolver functions that are given the same reason.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Body of the read-only banner above the input: the badge title, then why prompts can't be sent. */
@Composable
internal fun NonInteractiveBanner(nonInteractiveReason: String) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        // The short label is derived from the reason string.
        Text(
            resolveNonInteractiveBadgeTitle(nonInteractiveReason),
            color = Color(0xFFFCD34D),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        // The longer explanation is derived from the same reason string.
        Text(
            resolveNonInteractiveBannerText(nonInteractiveReason),
            color = Color(0xFFE5E7EB),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
