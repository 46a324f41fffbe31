/*
 * Draws a full-width, 90%-opaque surface holding an ArtifactChipRow, which is fed the steps,
 * history, artifacts and active conversation from ChatUiState. Tapping an artifact chip tries to
 * match the step's file to an artifact that is already loaded. On a match it shows that artifact
 * in the sheet; otherwise it asks the caller to fetch artifacts. Opening task detail opens the
 * navigation drawer.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatChipRowBar(
    uiState: ChatUiState,
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: ChatViewModel,
    onRequestArtifacts: () -> Unit,
    onNewConversation: () -> Unit,
    activeConversationSummary: ConversationSummary?,
    userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    showArtifactsSheet: MutableState<Boolean>
) {
    // A null, blank or literal "new" conversation id all count as a new chat, the same test
    // ChatInputBar uses for interactivity.
    val isNewChat = uiState.conversationId.isNullOrBlank() || uiState.conversationId == "new"
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)) {
        // On a tap, steps without a file path are ignored. The artifact is matched first by title
        // against the path's last segment, so "src/app/Main.kt" gives "Main.kt", then by content
        // equal to the step text.
        ArtifactChipRow(
            steps = uiState.steps,
            recentConversations = uiState.history,
            activeConversationId = uiState.conversationId,
            activeConversationSummary = activeConversationSummary,
            userPromptSteps = userPromptSteps,
            // With no conversation in the history yet, this is a first visit.
            isFirstVisit = uiState.history.isEmpty(),
            isNewChat = isNewChat,
            onArtifactTap = { step ->
                val filePath = step.filePath ?: return@ArtifactChipRow
                val fileName = filePath.substringAfterLast("/")
                val artifact = uiState.artifacts.find { it.title == fileName } 
                    ?: uiState.artifacts.find { it.content == step.text }
                
                if (artifact != null) {
                    // The viewed artifact is set in the view model before the sheet flag flips to
                    // true.
                    viewModel.setCurrentViewedArtifact(artifact)
                    showArtifactsSheet.value = true
                } else {
                    // No loaded artifact matched by title or content, so the caller's request
                    // callback runs instead.
                    onRequestArtifacts()
                }
            },
            onOpenTaskDetail = {
                scope.launch {
                    // DrawerState.open is a suspend function, so it must run inside the supplied
                    // coroutine scope.
                    drawerState.open()
                }
            },
            onNewConversation = onNewConversation
        )
    }
}
