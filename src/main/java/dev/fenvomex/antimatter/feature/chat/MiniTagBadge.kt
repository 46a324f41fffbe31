package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A small one-line rounded label, as used by the header's source, workspace and model badges. */
@Composable
internal fun MiniTagBadge(
    text: String,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        color = foreground,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = modifier
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp)
    )
}

/**
 * Short label for a model id: "default"/"auto" or blank read "Auto"; an id of one of the model
 * presets (any provider, ignoring case) reads its label without parentheses, so "gemini-4-argon-high"
 * gives "Gemini 4 Argon High"; any other id is shown as given, cut to 24 characters.
 */
internal fun formatCompactModelLabel(raw: String): String {
    val id = raw.trim()
    if (id.isBlank() || id.equals("default", ignoreCase = true) || id.equals("auto", ignoreCase = true)) return "Auto"
    val option = (AVAILABLE_MODEL_OPTIONS + CLAUDE_MODEL_OPTIONS + CURSOR_MODEL_OPTIONS)
        .firstOrNull { it.id.equals(id, ignoreCase = true) } ?: return id.take(24)
    return option.label.replace(" (", " ").removeSuffix(")")
}
