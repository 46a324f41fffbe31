/*
 * Lists the prompt pairs of original step index and step in the order given, numbered from 1, and
 * tints the text of the prompt that is currently focused. A tap runs the callback that
 * focusStepCallback builds for that original index, then asks the view model to hide the sheet.
 * The original index ties each row to the chat list's focus state, while the position in the list
 * only sets the visible number.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/**
 * The user prompts of the open conversation, oldest first. Tapping one focuses its step (the
 * list scrolls there and highlights it) and closes the sheet.
 */
@Composable
internal fun ChatPromptsSheetContent(
    userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    uiState: ChatUiState,
    viewModel: ChatViewModel
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Text(
            "Prompts in this chat (${userPromptSteps.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
        )
        // The empty message sits above a LazyColumn that is still composed but has no items.
        if (userPromptSteps.isEmpty()) {
            Text(
                "No prompts yet",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(16.dp)
            )
        }
        // The list is capped at 480 dp, so many prompts scroll inside the sheet.
        LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
            // Rows are keyed by original step index, which must be unique, while n is the position
            // in this list. The pairs (0, a) and (7, b) show as #1 and #2 with keys 0 and 7, so
            // the numbering follows list order and not the step indices.
            itemsIndexed(userPromptSteps, key = { _, (origIdx, _) -> origIdx }) { n, (origIdx, step) ->
                val focus = focusStepCallback(viewModel, origIdx)
                // The focus callback is built again on each composition of the row, for this row's
                // original index.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Focus is requested before the sheet is told to close, and both
                            // happen in the same click.
                            focus()
                            viewModel.setShowPromptsSheet(false)
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        "#${n + 1}",
                        color = Color(0xFF38BDF8),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The row shows displayText, else text, and a null text gives an empty string.
                    // The tint compares the focus exactly with this row's original index, so in
                    // the example above a focus of 7 tints row #2.
                    Text(
                        step.displayText.ifBlank { step.text.orEmpty() },
                        color = if (uiState.focusedOriginalStepIndex == origIdx) Color(0xFFFCD34D) else Color(0xFFE5E7EB),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
