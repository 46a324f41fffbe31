/*
 * Shows a small label counting the user prompt steps it is given.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.TrajectoryStep

@Composable
internal fun UserPromptCountLabel(
    userPromptSteps: List<Pair<Int, TrajectoryStep>>
) {
    // Only the list size is read: three pairs give "P(3)" and an empty list gives "P(0)". The text
    // color is a fixed value, not a theme color.
    Text(
        text = "P(${userPromptSteps.size})",
        style = MaterialTheme.typography.labelSmall,
        color = Color(0xFFE0F2FE),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
    )
}
