/*
 * Turns one chat item into its on-screen form. ChatItemContent wraps the item in an optional focus
 * border, then sends a ThoughtGroup to ThoughtGroupBubble and a SingleStep to SingleStepContent,
 * which picks a layout by the step's stepCase. The handlers given to the border, QuestionCard and
 * markdown link clicks are remembered objects keyed on their inputs, so recomposition reuses them
 * until the view model, the step or the callback changes.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import dev.fenvomex.antimatter.core.ui.MarkdownText

/**
 * Draws one chat item. index is the item's position in reversedItems, so 0 is the newest; only
 * that one pulses as the latest group, and only while the agent is generating. The item holding
 * focusedOriginalStepIndex (a prompt jumped to, an in-chat match) gets a highlight border that a
 * tap clears.
 */
@Composable
internal fun ChatItemContent(
    uiState: ChatUiState,
    reversedItems: List<ChatItem>,
    index: Int,
    item: ChatItem,
    onAcceptEdits: () -> Unit,
    onRejectEdits: () -> Unit,
    onRequestArtifactContent: (String) -> Unit,
    viewModel: ChatViewModel
) {
    // firstIdx and stepCount mark the range of original step indices the item covers: a single
    // step covers one index, and a group covers as many indices as it has steps.
    val firstIdx = when (item) {
        is ChatItem.SingleStep -> item.originalIndex
        is ChatItem.ThoughtGroup -> item.firstOriginalIndex
    }
    val stepCount = if (item is ChatItem.ThoughtGroup) item.steps.size else 1
    // A group starting at original index 10 with 3 steps covers 10 to 12, so a focus of 12
    // highlights it and 13 does not. A null focus gives null, which the comparison with true turns
    // into false.
    val focused = uiState.focusedOriginalStepIndex?.let { it in firstIdx until firstIdx + stepCount } == true
    // An unfocused item gets the bare Modifier, so it has no border and no click handling.
    val highlight = if (focused) {
        Modifier
            .border(1.dp, Color(0xFFFBBF24), RoundedCornerShape(12.dp))
            .clickable(onClick = remember(viewModel) { ClearFocusHighlightAction(viewModel) })
    } else {
        Modifier
    }
    // then(highlight) puts the border and the tap on the whole full-width box.
    Box(modifier = Modifier.fillMaxWidth().then(highlight)) {
        // A group's isLatest needs both index 0 and generation in progress, but a single step gets
        // only index == 0. The newest lone tool call therefore stays expanded after generation
        // ends.
        when (item) {
            is ChatItem.ThoughtGroup -> ThoughtGroupBubble(
                steps = item.steps,
                isLatest = index == 0 && uiState.isGenerating,
                isCompleted = item.isCompleted,
                onAcceptEdits = onAcceptEdits,
                onRejectEdits = onRejectEdits
            )
            is ChatItem.SingleStep -> SingleStepContent(item.step, index == 0, onAcceptEdits, onRejectEdits, onRequestArtifactContent, viewModel)
        }
    }
}

/** The text a step shows: text, else value, else displayText, the first that is not blank. */
private fun TrajectoryStep.shownText(): String =
    text?.takeIf { it.isNotBlank() } ?: value?.takeIf { it.isNotBlank() } ?: displayText

/**
 * isNewest matters only to the TOOL_CALL case; every other case ignores it.
 */
@Composable
private fun SingleStepContent(
    step: TrajectoryStep,
    isNewest: Boolean,
    onAcceptEdits: () -> Unit,
    onRejectEdits: () -> Unit,
    onRequestArtifactContent: (String) -> Unit,
    viewModel: ChatViewModel
) {
    when (step.stepCase) {
        // The user's prompt appears as a right-aligned bubble at most 320 dp wide, whose
        // bottom-end corner is the small 4 dp one.
        StepCase.USER_INPUT -> Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // displayText comes first here, and shownText is used only when it is blank. shownText
            // itself falls back to displayText, so a step with blank text, value and displayText
            // shows an empty bubble.
            Text(
                step.displayText.ifBlank { step.shownText() },
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .background(Color(0xFF2E2A5C), RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        // A lone tool call; the newest one opens expanded, so a pending edit shows Accept/Reject.
        StepCase.TOOL_CALL -> ToolCallCard(step = step, expanded = isNewest, onAcceptEdits = onAcceptEdits, onRejectEdits = onRejectEdits)
        // Both question kinds share QuestionCard. The submit handler is remembered per view model
        // and step, so a new step object gets a new handler.
        StepCase.ASK_QUESTION, StepCase.ELICITATION ->
            QuestionCard(step, remember(viewModel, step) { SubmitStepAnswersHandler(viewModel, step) })
        // The outer padding sets a margin around the tinted box, and the inner padding spaces the
        // text within it.
        StepCase.ERROR_MESSAGE -> Text(
            // A transient retry notice is shown muted; a real error in red.
            step.shownText(),
            color = if (isTransientRetryErrorStep(step)) Color(0xFF9CA3AF) else Color(0xFFFCA5A5),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .background(Color(0xFF2A1215), RoundedCornerShape(10.dp))
                .padding(10.dp)
        )
        // Two dividers of equal weight split the leftover width, which keeps the label centred
        // between them.
        StepCase.CHECKPOINT -> Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HorizontalDivider(Modifier.weight(1f), color = Color(0xFF2D3348))
            Text(
                if (isCompactionCheckpointStep(step)) "Context compacted" else "Checkpoint",
                color = Color(0xFF6B7280),
                style = MaterialTheme.typography.labelSmall
            )
            HorizontalDivider(Modifier.weight(1f), color = Color(0xFF2D3348))
        }
        else -> {
            // Agent text and every other kind of step with something to say; file:// links to .md
            // artifacts open in the artifact dialog.
            val shown = step.shownText()
            // A step whose shown text is blank composes nothing, so it takes no space in the list.
            if (shown.isNotBlank()) {
                MarkdownText(
                    text = shown,
                    color = Color(0xFFE5E7EB).toArgb(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    onLinkClick = remember(onRequestArtifactContent) { OpenArtifactLinkHandler(onRequestArtifactContent) }
                )
            }
        }
    }
}
