/*
 * Renders one tool-call step of a chat trajectory as a tappable card that shows a tool badge and a
 * headline, and expands to show the action, a detail block and, for file-replace tools, Accept and
 * Reject buttons. Expansion works in one of two modes. If the caller passes onToggleExpand, the
 * card is controlled by the caller's expanded flag. Otherwise the card keeps its own state. The
 * step's raw value is parsed as JSON once per value, so it can be shown pretty-printed when the
 * step has no command.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import org.json.JSONObject

/**
 * One-line tool call summary with optional JSON args and Accept/Reject.
 */
@Composable
fun ToolCallCard(
    step: TrajectoryStep,
    expanded: Boolean = false,
    onToggleExpand: (() -> Unit)? = null,
    onAcceptEdits: () -> Unit = {},
    onRejectEdits: () -> Unit = {},
    compactMargin: Boolean = false,
) {
    // The local state is keyed on step, so a new step resets it to the expanded argument. It is
    // only read when onToggleExpand is null.
    val internalExpanded = remember(step) { mutableStateOf(expanded) }
    // In controlled mode the expanded parameter wins and the local state is ignored, so the caller
    // must pass a new expanded value for the card to open or close.
    val isExpanded = if (onToggleExpand != null) expanded else internalExpanded.value
    val toggleExpanded: () -> Unit = {
        if (onToggleExpand != null) {
            // This only notifies the caller. Nothing visible changes until the caller recomposes
            // with a flipped expanded.
            onToggleExpand()
        } else {
            internalExpanded.value = !internalExpanded.value
        }
    }

    // Pretty-print raw value as fallback detail
    val prettyJson = remember(step.value) {
        // A null or blank value gives no pretty JSON, so the detail block falls through to other
        // sources.
        val v = step.value ?: return@remember null
        if (v.isBlank()) return@remember null
        // JSONObject accepts only an object, so arrays or plain text throw here and become null.
        // Indent 2 means nested keys are indented by two spaces each level.
        try { JSONObject(v).toString(2) } catch (_: Exception) { null }
    }

    // A null or blank tool shows as "run_command" on the badge, but step.tool itself stays null.
    // The CommandLine prefix check further down tests the raw field, so it does not fire in that
    // case.
    val toolNameBadge = step.tool?.takeIf { it.isNotBlank() } ?: "run_command"
    // The headline is chosen in order: summary, then action, then command, then a generated label.
    // Blank strings are skipped just like nulls.
    val primaryLine = step.toolSummary?.takeIf { it.isNotBlank() }
        ?: step.toolAction?.takeIf { it.isNotBlank() }
        ?: step.command?.takeIf { it.isNotBlank() }
        ?: "Using tool: $toolNameBadge"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (compactMargin) 0.dp else 12.dp,
                vertical = if (compactMargin) 2.dp else 4.dp,
            ),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Border and background are drawn before the clip, and clickable comes after it, so the
        // ripple stays inside the rounded shape. Padding comes last so the whole card, padding
        // included, reacts to taps. The border turns green only while expanded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = if (isExpanded) Color(0xFF0F9D58).copy(alpha = 0.55f) else Color(0xFF2A2B32),
                    shape = RoundedCornerShape(10.dp),
                )
                .background(Color(0xFF16161B), RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .clickable { toggleExpanded() }
                .padding(horizontal = 10.dp, vertical = if (isExpanded) 10.dp else 6.dp),
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF0F9D58), RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "✔ $toolNameBadge",
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    // weight(1f) gives the headline all remaining width, which keeps the arrow
                    // icon pinned to the end. Expanding lets the headline grow to two lines.
                    Text(
                        text = primaryLine,
                        color = Color(0xFFE5E7EB),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Medium,
                        maxLines = if (isExpanded) 2 else 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = if (isExpanded) "Collapse tool details" else "Expand tool details",
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF9CA3AF),
                    )
                }

                AnimatedVisibility(visible = isExpanded) {
                    Column(modifier = Modifier.padding(top = 8.dp)) {
                        val action = step.toolAction
                        // The action is repeated only when it is not already the headline. For
                        // example, when the summary is blank and the action was picked as
                        // primaryLine, it is not shown a second time.
                        if (!action.isNullOrBlank() && action != primaryLine) {
                            Text(
                                text = action,
                                color = Color(0xFF9CA3AF),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Spacer(Modifier.height(4.dp))
                        }

                        // The elvis operator skips only nulls. A non-null but empty command
                        // therefore ends the chain, and the block below stays hidden. The raw
                        // value is reached only when it did not parse as a JSON object.
                        val detail = step.command ?: prettyJson ?: step.value
                        if (!detail.isNullOrBlank()) {
                            // For example, tool "run_command" with command "ls -la" shows
                            // "CommandLine: ls -la". Text that already starts with the prefix is
                            // left as it is, so the prefix never appears twice.
                            val shown = if (step.tool == "run_command" && !detail.startsWith("CommandLine:")) {
                                "CommandLine: $detail"
                            } else {
                                detail
                            }
                            Text(
                                text = shown,
                                color = Color(0xFFD1D5DB),
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                            )
                        }

                        // The buttons appear only for these two exact tool names and only inside
                        // the expanded area. Their callbacks default to doing nothing, so a caller
                        // must pass handlers for them to have any effect.
                        if (step.tool == "replace_file_content" || step.tool == "multi_replace_file_content") {
                            Spacer(Modifier.height(6.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                TextButton(
                                    onClick = onAcceptEdits,
                                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                                ) { Text("Accept") }
                                TextButton(
                                    onClick = onRejectEdits,
                                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                                ) { Text("Reject") }
                            }
                        }
                    }
                }
            }
        }
    }
}
