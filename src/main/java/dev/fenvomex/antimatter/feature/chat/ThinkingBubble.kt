/*
 * Renders a run of trajectory steps as one collapsible card in the chat, with a header that counts
 * tool calls and planner thoughts and a body that lists each step. ThoughtGroupBubble holds all
 * the expansion state: whether the group is open, whether older steps are trimmed, and per-step
 * overrides keyed by list index. It resolves each step's expanded flag and passes that flag, plus
 * a toggle callback, to ToolCallCard or ThoughtStepPill. ThoughtStepPill shows a one-line preview
 * and, when expanded, the full markdown with a copy button. Steps of any other kind render
 * nothing.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import dev.fenvomex.antimatter.core.ui.MarkdownText
import dev.fenvomex.antimatter.core.ui.shimmerEffect

/**
 * Draws one group card for the given steps. Its state is rebuilt from the inputs, so a new step or
 * a change in isCompleted resets parts of what the user has toggled. isLatest drives the pulse,
 * the shimmer and the "...ing" wording of the title. onAcceptEdits and onRejectEdits are only
 * forwarded to each ToolCallCard.
 */
@Composable
fun ThoughtGroupBubble(
    steps: List<TrajectoryStep>,
    isLatest: Boolean,
    isCompleted: Boolean = false,
    onAcceptEdits: () -> Unit = {},
    onRejectEdits: () -> Unit = {}
) {
    // The transition always runs. When isLatest is false, both the start and the target are 1.0,
    // so alpha stays fixed at 1. When it is true, alpha swings between 0.7 and 1.0 every 1200 ms,
    // reversing each cycle.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val alpha by infiniteTransition.animateFloat(
        initialValue = if (isLatest) 0.7f else 1.0f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )

    // Default group expansion: expanded while running, collapsed once completed
    var groupExpanded by remember(isCompleted) { mutableStateOf(!isCompleted) }
    // Keyed on steps.size and isCompleted. Any newly appended step, or the group completing, drops
    // back to the trimmed view even after the user tapped "show all".
    var showAllSteps by remember(steps.size, isCompleted) { mutableStateOf(false) }
    // Holds user overrides keyed by the step's index in the full list, not in the visible slice. A
    // missing key means the default applies. It is recreated under the same keys as showAllSteps,
    // so a new step clears every manual toggle.
    val manualStepExpanded = remember(steps.size, isCompleted) { mutableStateMapOf<Int, Boolean>() }

    // Is -1 when there is no tool call, and then no step is expanded by default.
    val latestToolIndex = remember(steps) {
        steps.indexOfLast { it.stepCase == StepCase.TOOL_CALL }
    }

    val toolCount = remember(steps) { steps.count { it.stepCase == StepCase.TOOL_CALL } }
    val thoughtCount = remember(steps) { steps.count { it.stepCase == StepCase.PLANNER_RESPONSE } }
    
    // Example: 2 tool calls and 1 thought, latest and collapsed, gives "Executing (2 commands · 1
    // thought)...". Once expanded or no longer latest, it reads "Executed 2 commands · 1 thought".
    // The else branch also covers a group with no tools and no thoughts, which reads "Thinking (0
    // thoughts)".
    val summaryTitle = remember(toolCount, thoughtCount, isLatest, groupExpanded) {
        when {
            toolCount > 0 && thoughtCount > 0 -> {
                val tLabel = if (toolCount == 1) "1 command" else "$toolCount commands"
                val pLabel = if (thoughtCount == 1) "1 thought" else "$thoughtCount thoughts"
                if (isLatest && !groupExpanded) "Executing ($tLabel · $pLabel)..." else "Executed $tLabel · $pLabel"
            }
            toolCount > 0 -> {
                val tLabel = if (toolCount == 1) "1 command" else "$toolCount commands"
                if (isLatest && !groupExpanded) "Executing ($tLabel)..." else "Executed $tLabel"
            }
            else -> {
                val pLabel = if (thoughtCount == 1) "1 thought" else "$thoughtCount thoughts"
                if (isLatest && !groupExpanded) "Thinking ($pLabel)..." else "Thinking ($pLabel)"
            }
        }
    }

    // Any tool call in the group switches the whole card to the green scheme. The same toolCount >
    // 0 test picks the badge background, the badge text and the badge colour below, so these stay
    // consistent.
    val borderColor = if (toolCount > 0) Color(0xFF0F9D58).copy(alpha = 0.55f) else Color(0xFF6C5CE7).copy(alpha = 0.7f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .alpha(alpha),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The shimmer is added only while the group is latest and collapsed, which is the same
        // condition that gives the title its "...ing" form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .background(Color(0xFF141419), RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .then(if (isLatest && !groupExpanded) Modifier.shimmerEffect() else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header row toggles the group. groupExpanded is recreated as !isCompleted
            // whenever isCompleted changes, so completion collapses the group even if the user had
            // opened it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { groupExpanded = !groupExpanded }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .background(
                            if (toolCount > 0) Color(0xFF0F9D58).copy(alpha = 0.2f) else Color(0xFF6C5CE7).copy(alpha = 0.2f),
                            RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = if (toolCount > 0) "⚡ EXEC" else "💭 THINK",
                        color = if (toolCount > 0) Color(0xFF34D399) else Color(0xFFA78BFA),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                
                Text(
                    text = summaryTitle,
                    color = Color(0xFFE5E7EB),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = if (groupExpanded) "Hide" else "Show",
                    color = Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.labelSmall
                )
                Icon(
                    imageVector = if (groupExpanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = if (groupExpanded) "Collapse group" else "Expand group",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF9CA3AF)
                )
            }

            // Stays composed but hidden while collapsed. The step cards are not created until the
            // group is opened.
            AnimatedVisibility(visible = groupExpanded) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With more than 6 steps, only the last 4 are shown until showAllSteps is set.
                    // Example: 10 steps give sliceStart 6, so indices 6 to 9 appear and the banner
                    // reports 6 hidden steps. With exactly 6 steps, nothing is trimmed.
                    val sliceStart = if (steps.size > 6 && !showAllSteps) steps.size - 4 else 0
                    
                    // Tapping the banner only sets showAllSteps to true. The list can be trimmed
                    // again only when the remember keys change.
                    if (steps.size > 6 && !showAllSteps) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF1E1F29))
                                .clickable { showAllSteps = true }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "… ${steps.size - 4} earlier steps hidden — tap to show all",
                                color = Color(0xFF9CA3AF),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    // i is the index in the full steps list. This keeps the manual overrides and
                    // the latestToolIndex comparison correct whether or not the list is trimmed.
                    for (i in sliceStart until steps.size) {
                        val step = steps[i]
                        // By default only the most recent tool call is open, and only while the
                        // group is not completed. Thoughts and older tool calls start collapsed.
                        val defaultExpanded = !isCompleted && (step.stepCase == StepCase.TOOL_CALL && i == latestToolIndex)
                        // A stored manual choice always wins over the default, including after
                        // latestToolIndex moves to a newer tool call.
                        val expanded = manualStepExpanded[i] ?: defaultExpanded

                        when (step.stepCase) {
                            StepCase.TOOL_CALL -> {
                                ToolCallCard(
                                    step = step,
                                    expanded = expanded,
                                    onToggleExpand = { manualStepExpanded[i] = !expanded },
                                    onAcceptEdits = onAcceptEdits,
                                    onRejectEdits = onRejectEdits,
                                    compactMargin = true
                                )
                            }
                            StepCase.PLANNER_RESPONSE -> {
                                // Uses the same override map and toggle rule as tool calls, so
                                // thoughts and tool steps share one index space.
                                ThoughtStepPill(step, expanded) { manualStepExpanded[i] = !expanded }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one planner step. The text is taken from value, then from thinking, then from an empty
 * string, and is trimmed. If the result is empty, the function returns before emitting any UI, so
 * the pill does not appear at all.
 */
@Composable
private fun ThoughtStepPill(
    step: TrajectoryStep,
    expanded: Boolean,
    onToggleExpand: () -> Unit
) {
    val text = (step.value ?: step.thinking ?: "").trim()
    if (text.isEmpty()) return

    // Takes the first line that is non-empty after trimming and after removing one leading and one
    // trailing "**". Example: "**Plan**\nstep one" gives "Plan". A text whose lines all strip to
    // empty, such as "**", falls back to "Thinking...".
    val oneLinePreview = remember(text) {
        text.lineSequence()
            .map { it.trim().removePrefix("**").removeSuffix("**").trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: "Thinking..."
    }
    // The clipboard and context are read here, during composition, because the onClick lambda
    // below runs outside composition and cannot read composition locals.
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val context = androidx.compose.ui.platform.LocalContext.current

    // The whole pill toggles expansion through the parent's callback. When expanded, the border
    // turns purple and the vertical padding grows from 6 dp to 8 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                if (expanded) Color(0xFF6C5CE7).copy(alpha = 0.6f) else Color(0xFF2A2B36),
                RoundedCornerShape(10.dp)
            )
            .background(Color(0xFF181820), RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onToggleExpand)
            .padding(horizontal = 10.dp, vertical = if (expanded) 8.dp else 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .background(Color(0xFF6C5CE7).copy(alpha = 0.25f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    text = "💭 thought",
                    color = Color(0xFFC4B5FD),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // weight(1f) lets the preview take the space left between the badge and the arrow, and
            // it ellipsizes to one line.
            Text(
                text = oneLinePreview,
                color = Color(0xFFD1D5DB),
                fontFamily = FontFamily.SansSerif,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = if (expanded) "Collapse thought" else "Expand thought",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF9CA3AF)
            )
        }

        // The expanded body renders the full trimmed text, not the preview, so any "**" removed
        // from the preview still shows as markdown here.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                MarkdownText(
                    text = text,
                    color = Color(0xFFD1D5DB).toArgb()
                )
                // Copies the full trimmed text as plain AnnotatedString content, then shows a
                // short toast as confirmation. The button is aligned to the end of the expanded
                // column.
                IconButton(
                    onClick = {
                        clipboard.setText(androidx.compose.ui.text.AnnotatedString(text))
                        android.widget.Toast.makeText(context, "Copied thought to clipboard", android.widget.Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier
                        .align(Alignment.End)
                        .size(26.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.ContentCopy,
                        contentDescription = "Copy thought",
                        tint = androidx.compose.ui.graphics.Color(0xFF8DA0D6),
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}
