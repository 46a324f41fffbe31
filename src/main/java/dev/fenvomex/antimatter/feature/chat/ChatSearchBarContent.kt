/*
 * Renders the in-chat search row: a text field that sends each edit to the view model, a
 * current/total match counter, up and down buttons that step through matches, and a close button.
 * The row only reads uiState and never changes it. Every interaction goes through ChatViewModel,
 * so the query, counter and button states change only when a new ChatUiState is passed in.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal class ChatSearchBarContent(
    private val uiState: ChatUiState,
    private val viewModel: ChatViewModel
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The field's value comes from uiState rather than local state, so typed text appears
            // only once updateInChatSearchQuery produces a new uiState; weight(1f) gives the field
            // whatever width the fixed-size counter and buttons leave.
            OutlinedTextField(
                value = uiState.inChatSearchQuery,
                onValueChange = { viewModel.updateInChatSearchQuery(it) },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = {
                    Text(
                        "Search chat messages…",
                        color = Color(0xFF555566),
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            // Match count indicator
            val matchLabel = if (uiState.inChatMatches.isEmpty()) "0/0"
            else "${uiState.inChatCurrentMatchIdx + 1}/${uiState.inChatMatches.size}"
            // The label shows a 1-based position, so inChatCurrentMatchIdx 2 with 5 matches reads
            // "3/5"; with no matches it reads "0/0" whatever the index holds.
            Text(
                matchLabel,
                color = Color(0xFF38BDF8),
                style = MaterialTheme.typography.labelMedium,
                fontFamily = FontFamily.Monospace
            )
            // Both arrows are disabled when there are no matches, so prevInChatMatch and
            // nextInChatMatch are only reachable with at least one match; any wrapping of the
            // index is up to the view model.
            IconButton(
                onClick = { viewModel.prevInChatMatch() },
                modifier = Modifier.size(32.dp),
                enabled = uiState.inChatMatches.isNotEmpty()
            ) {
                Icon(
                    Icons.Default.KeyboardArrowUp,
                    null,
                    tint = Color(0xFF7C5CFF),
                    modifier = Modifier.size(16.dp)
                )
            }
            IconButton(
                onClick = { viewModel.nextInChatMatch() },
                modifier = Modifier.size(32.dp),
                enabled = uiState.inChatMatches.isNotEmpty()
            ) {
                Icon(
                    Icons.Default.KeyboardArrowDown,
                    null,
                    tint = Color(0xFF7C5CFF),
                    modifier = Modifier.size(16.dp)
                )
            }
            // Closing passes false to toggleInChatSearch, and this button stays enabled regardless
            // of matches.
            IconButton(
                onClick = { viewModel.toggleInChatSearch(false) },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    Icons.Default.Close,
                    null,
                    tint = Color(0xFF888899),
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }
}
