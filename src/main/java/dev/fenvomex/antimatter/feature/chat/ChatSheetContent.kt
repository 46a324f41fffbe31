/*
 * Builds the body of a conversation-picker sheet: a header row with a title and a "New" button,
 * above a panel for browsing conversations. Screen data comes in as a ChatUiState snapshot.
 * Actions go either straight to ChatViewModel or to callbacks supplied by the caller. Creating a
 * new conversation and subscribing both close the picker through the view model before calling the
 * caller's callback, while selecting a conversation leaves the sheet's visibility unchanged.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content composable for the "Switch Antigravity Conversation" modal bottom sheet. */
internal class ChatSheetContent(
    private val uiState: ChatUiState,
    private val onSearchHistory: (String) -> Unit,
    private val viewModel: ChatViewModel,
    private val onSubscribeConversation: (String) -> Unit,
    private val onNewConversation: () -> Unit,
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it from inside a column scope,
     * such as a sheet's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // fillMaxHeight(0.88f) caps the column at 88% of the height it is offered, so on 1000dp it
        // takes 880dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .padding(bottom = 16.dp)
        ) {
            // SpaceBetween pushes the title to the start and the button to the end, with the free
            // space between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Switch Antigravity Conversation",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // Hides the picker first, then runs the caller's new-conversation action.
                TextButton(
                    onClick = {
                        viewModel.setShowConversationPickerSheet(false)
                        onNewConversation()
                    }
                ) {
                    Text("New")
                }
            }

            // weight(1f) gives this panel all the column height left after the header row, so the
            // list fills the rest of the sheet.
            ConversationBrowserPanel(
                uiState = uiState,
                onSearchHistory = onSearchHistory,
                onWorkspaceFilterChange = viewModel::setWorkspaceFilter,
                onRefreshHistory = viewModel::refreshHistory,
                onShowOlderSessions = viewModel::setShowOlderSessions,
                onSubscribeConversation = { cascadeId ->
                    viewModel.setShowConversationPickerSheet(false)
                    onSubscribeConversation(cascadeId)
                },
                onConversationSelected = { cascadeId, stepIndex ->
                    viewModel.selectConversationAndFocusPrompt(cascadeId, stepIndex)
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
