/*
 * Shows the conversation history and turns taps into two kinds of request. Plain taps subscribe to
 * a conversation by id, while search hits and unfolded prompts ask for a conversation at a given
 * step index. The panel keeps the typed query itself, and reads the results, the workspace list,
 * the selected filter and the older-sessions flag from uiState. Every change goes back to the
 * caller through the callbacks.
 */
package dev.fenvomex.antimatter.feature.chat

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.ConversationSummary

/**
 * The conversation history: a search field (server-side search while it holds text), workspace
 * filter chips, the list (search results while searching, else the filtered history) and the
 * older-sessions toggle. Tapping a conversation subscribes to it; tapping a search hit or one of a
 * conversation's prompts opens it at that prompt.
 */
@Composable
internal fun ConversationBrowserPanel(
    uiState: ChatUiState,
    onSearchHistory: (String) -> Unit,
    onWorkspaceFilterChange: (String) -> Unit,
    onRefreshHistory: () -> Unit,
    onShowOlderSessions: (Boolean) -> Unit,
    onSubscribeConversation: (String) -> Unit,
    onConversationSelected: (String, Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held here too, so typing is not held back by the round trip through the view model.
    var query by remember { mutableStateOf(uiState.searchQuery) }
    // Search mode needs both non-blank text and a non-null result list. For example, with query
    // "foo" and searchResults still null, the filtered history stays on screen and an empty list
    // reads "No conversations yet". Whitespace-only text never counts as a search.
    val searching = query.isNotBlank() && uiState.searchResults != null
    // The results list is used whenever searching is true, and filteredHistory is used otherwise.
    val conversations = if (searching) uiState.searchResults.orEmpty() else uiState.filteredHistory
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each keystroke updates the local query first and then forwards the same text,
            // including an empty string, to onSearchHistory. Clearing the field therefore leaves
            // search mode at once, whatever results uiState still holds.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; onSearchHistory(it) },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodySmall,
                leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(16.dp)) },
                placeholder = { Text("Search conversations…", style = MaterialTheme.typography.bodySmall, color = Color(0xFF555566)) },
                singleLine = true
            )
            IconButton(onClick = onRefreshHistory) {
                Icon(Icons.Default.Refresh, "Refresh history", tint = Color(0xFF9CA3AF))
            }
        }
        // The chip row appears only when there are workspaces. "ALL" is placed in front, and a
        // chip counts as selected only when it equals selectedWorkspaceFilter exactly.
        if (uiState.availableWorkspaces.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp)
            ) {
                items(listOf("ALL") + uiState.availableWorkspaces) { ws ->
                    FilterChip(
                        selected = uiState.selectedWorkspaceFilter == ws,
                        onClick = { onWorkspaceFilterChange(ws) },
                        label = { Text(ws, style = MaterialTheme.typography.labelSmall) }
                    )
                }
            }
        }
        // The weight gives the list all the height left under the search row and the chips.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // The empty message is just one more item, so the older-sessions toggle still follows
            // it. That lets older sessions be revealed from an empty history.
            if (conversations.isEmpty()) {
                item {
                    Text(
                        if (searching) "No matching conversations" else "No conversations yet",
                        color = Color(0xFF9CA3AF),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
            // Rows are keyed by conversation id, which must be unique within the list because
            // Compose rejects duplicate keys. The key also keeps each row's unfolded state with
            // its own conversation when the list reorders.
            items(conversations, key = { it.id }) { summary ->
                ConversationRow(summary, searching, onSubscribeConversation, onConversationSelected)
            }
            // The older-sessions toggle is left out while searching, since it applies only to the
            // history list.
            if (!searching) {
                item {
                    // The toggle sends the opposite of the flag in uiState, so the view model
                    // holds the real value and the label follows it.
                    TextButton(
                        onClick = { onShowOlderSessions(!uiState.showOlderSessions) },
                        modifier = Modifier.padding(horizontal = 8.dp)
                    ) {
                        Text(if (uiState.showOlderSessions) "Hide older sessions" else "Show older sessions")
                    }
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(
    summary: ConversationSummary,
    searching: Boolean,
    onSubscribeConversation: (String) -> Unit,
    onConversationSelected: (String, Int?) -> Unit
) {
    // This is plain remember, so the unfolded prompt list resets when the row leaves composition,
    // for example when it is scrolled away.
    var showPrompts by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Only a search hit with a step index of zero or more opens at that step. For
                // example, matchedStepIndex 4 calls onConversationSelected(id, 4), while -1
                // subscribes instead. Outside search mode every tap subscribes.
                if (searching && summary.matchedStepIndex >= 0) {
                    onConversationSelected(summary.id, summary.matchedStepIndex)
                } else {
                    onSubscribeConversation(summary.id)
                }
            }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title falls back to the first prompt, then to the first 8 characters of the id.
            // With a blank title and prompt, id "abcdef123456" shows "abcdef12". Active
            // conversations are drawn in green.
            Text(
                summary.title.ifBlank { summary.firstPrompt.ifBlank { summary.id.take(8) } },
                modifier = Modifier.weight(1f),
                color = if (summary.active) Color(0xFF59E5A1) else Color(0xFFE5E7EB),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The prompts of a conversation unfold under it, each one a jump target.
            if (summary.userPrompts.isNotEmpty()) {
                // When folded, the label shows the prompt count, such as "P(3) ▾". When unfolded
                // it shows only "▴". The label has its own clickable, so a tap on it unfolds the
                // prompts rather than opening the conversation.
                Text(
                    if (showPrompts) "▴" else "P(${summary.userPrompts.size}) ▾",
                    color = Color(0xFF38BDF8),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clickable { showPrompts = !showPrompts }.padding(4.dp)
                )
            }
        }
        // Source, workspace and a relative time are joined with " · ", and blank parts are
        // dropped. For example, a blank workspace gives "source · 5 minutes ago". The timestamp is
        // normalized to milliseconds before DateUtils measures it against now.
        val meta = listOf(
            summary.source,
            summary.workspace,
            DateUtils.getRelativeTimeSpanString(normalizeConversationTimestampMs(summary.timestamp)).toString()
        ).filter { it.isNotBlank() }.joinToString(" · ")
        Text(meta, color = Color(0xFF6B7280), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        // The matched prompt is shown in quotes only in search mode, cut to two lines.
        if (searching && summary.matchedPrompt.isNotBlank()) {
            Text(
                "“${summary.matchedPrompt}”",
                color = Color(0xFFFCD34D),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (showPrompts) {
            // Each unfolded prompt opens the conversation at that prompt's stepIndex.
            summary.userPrompts.forEach { prompt ->
                Text(
                    "› ${prompt.text}",
                    color = Color(0xFFD1D5DB),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onConversationSelected(summary.id, prompt.stepIndex) }
                        .padding(start = 8.dp, top = 4.dp, bottom = 4.dp)
                )
            }
        }
    }
}
