/*
 * Draws the chat screen's compact header in one of two layouts, chosen by isNewChat. For a new
 * chat it shows a provider badge that opens the provider picker, next to a fixed prompt. For an
 * existing chat it works out a source badge, a workspace, a model label and a title from the
 * conversation summary. Where the summary lacks a value it falls back to the UI state or the first
 * user prompt, then shows a row of badges above a title row. The view model is used only by the
 * provider badge's click handler.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.TrajectoryStep

@Composable
internal fun ChatScreenHeader(
    isNewChat: Boolean,
    uiState: ChatUiState,
    activeConversationSummary: ConversationSummary?,
    userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    viewModel: ChatViewModel,
) {
    if (isNewChat) {
        // The provider is lowercased before matching, so "Claude" and "CLAUDE" both pick the
        // claude colours. Any other value, blank included, gets the AGY badge.
        val (provBadgeText, provBg, provFg) = when (uiState.activeProvider.lowercase()) {
            "claude" -> Triple("CLAUDE", Color(0xFF7C2D12), Color(0xFFFDBA74))
            "cursor" -> Triple("CURSOR", Color(0xFF831843), Color(0xFFD8B4FE))
            else -> Triple("AGY", Color(0xFF083344), Color(0xFF38BDF8))
        }
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the badge box is clickable, so tapping the prompt text does nothing. The click
            // asks the view model to show the provider picker dialog.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.clickable { viewModel.setShowProviderPickerDialog(true) }
            ) {
                MiniTagBadge(text = provBadgeText, background = provBg, foreground = provFg)
            }
            Text(
                "Select or Start Chat ▾",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    } else {
        // Source badge falls back to the session source, then the active provider.
        val rawSrc = activeConversationSummary?.source?.takeIf { it.isNotBlank() } ?: uiState.activeSessionSource.takeIf { it.isNotBlank() } ?: uiState.activeProvider.ifBlank { "CLI" }
        // Unlike the new-chat branch, "ide" has its own badge here. Example: if the summary source
        // is blank and the session source is "IDE", rawSrc is "IDE" and matches "ide". If all
        // three values are blank, rawSrc is "CLI", which matches no case and shows AGY.
        val (srcBadge, srcBg, srcFg) = when (rawSrc.lowercase()) {
            "ide" -> Triple("IDE", Color(0xFF312E81), Color(0xFFC7D2FE))
            "claude" -> Triple("CLAUDE", Color(0xFF7C2D12), Color(0xFFFDBA74))
            "cursor" -> Triple("CURSOR", Color(0xFF831843), Color(0xFFD8B4FE))
            else -> Triple("AGY", Color(0xFF083344), Color(0xFF38BDF8))
        }
        // An empty result means the workspace badge below is skipped.
        val wsName = activeConversationSummary?.workspace?.takeIf { it.isNotBlank() } ?: ""
        // A missing summary or a null flag both count as false here.
        val openInAgy = activeConversationSummary?.openInTerminal == true
        // The model comes first from the conversation's own model, then from a non-blank summary
        // model, and last from the selected model.
        val rawModel = uiState.conversationModel.ifBlank { activeConversationSummary?.model?.takeIf { it.isNotBlank() } ?: uiState.selectedModel }
        val modelLabel = formatCompactModelLabel(rawModel)
        // The title comes from the summary title, then from the first user prompt cut to 60
        // characters. If neither exists it is "Conversation " plus the first 8 characters of the
        // id. For example, the id "abc123456789" gives "Conversation abc12345", and a null id
        // leaves just "Conversation ".
        val convTitle = activeConversationSummary?.title?.takeIf { it.isNotBlank() } ?: userPromptSteps.firstOrNull()?.second?.displayText?.take(60) ?: "Conversation ${uiState.conversationId.orEmpty().take(8)}"

        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                MiniTagBadge(text = srcBadge, background = srcBg, foreground = srcFg)
                // The tag lets UI tests find the read-only badge.
                if (!uiState.isSessionInteractive) {
                    MiniTagBadge(
                        text = "READ-ONLY",
                        background = Color(0xFF78350F),
                        foreground = Color(0xFFFCD34D),
                        modifier = Modifier.testTag("header_read_only_badge")
                    )
                }
                if (wsName.isNotBlank()) MiniTagBadge(text = wsName, background = Color(0xFF1E293B), foreground = Color(0xFF93C5FD))
                if (openInAgy) MiniTagBadge(text = "AGY", background = Color(0xFF083344), foreground = Color(0xFF22D3EE))
                // The model badge is always drawn, as the last badge in the row.
                MiniTagBadge(text = modelLabel, background = Color(0xFF1F2937), foreground = Color(0xFFD1D5DB))
            }
            Spacer(modifier = Modifier.height(1.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A weight with fill set to false lets a long title shrink and ellipsize so the
                // arrow stays visible. A short title keeps its natural width, and the arrow sits
                // right after it.
                Text(
                    convTitle,
                    modifier = Modifier.weight(weight = 1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.width(3.dp))
                Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
