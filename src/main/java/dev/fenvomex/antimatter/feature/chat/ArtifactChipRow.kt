package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/**
 * The chip row under the header. In a conversation: a task chip (title and prompt count, opens
 * the history drawer), one chip per file the steps touched (tap → onArtifactTap) and "+ New". In a
 * new chat: a chip for the recent conversations (opens the drawer), or a welcome chip when there
 * is no history yet (first visit).
 */
@Composable
internal fun ArtifactChipRow(
    steps: List<TrajectoryStep>,
    recentConversations: List<ConversationSummary>,
    activeConversationId: String?,
    activeConversationSummary: ConversationSummary?,
    userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    isFirstVisit: Boolean,
    isNewChat: Boolean,
    onArtifactTap: (TrajectoryStep) -> Unit,
    onOpenTaskDetail: () -> Unit,
    onNewConversation: () -> Unit
) {
    // The latest step of each file, newest file first.
    val fileSteps = remember(steps) {
        steps.filter { !it.filePath.isNullOrBlank() }.asReversed().distinctBy { it.filePath }
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    ) {
        if (isNewChat) {
            item {
                if (isFirstVisit) {
                    ChipPill("✨ Type a prompt below to start your first chat", Color(0xFF1E1B4B), onNewConversation)
                } else {
                    ChipPill("🕘 ${recentConversations.size} recent chats", Color(0xFF1F2937), onOpenTaskDetail)
                }
            }
        } else {
            item {
                val title = activeConversationSummary?.title?.takeIf { it.isNotBlank() }
                    ?: activeConversationId.orEmpty().take(8)
                ChipPill("📋 $title · P(${userPromptSteps.size})", Color(0xFF0C4A6E), onOpenTaskDetail)
            }
            items(fileSteps, key = { it.filePath!! }) { step ->
                ChipPill("📄 ${step.filePath!!.substringAfterLast("/")}", Color(0xFF1F2937)) { onArtifactTap(step) }
            }
            item { ChipPill("+ New", Color(0xFF14532D), onNewConversation) }
        }
    }
}

@Composable
private fun ChipPill(text: String, color: Color, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = color,
        border = BorderStroke(1.dp, Color(0xFF2D3348))
    ) {
        Text(
            text,
            color = Color(0xFFE5E7EB),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}
