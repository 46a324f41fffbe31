/*
 * Builds the chat screen's one-row top bar as a composable lambda. Because the function body
 * returns `@Composable { ... }`, callers get content they must invoke, and the call itself emits
 * no UI. Each control turns a tap into one action: opening the drawer, asking the view model for
 * the picker or prompts sheet, toggling in-chat search, or calling the artifacts and
 * new-conversation callbacks. The inputs uiState, userPromptSteps and the summary only decide what
 * is shown, and showArtifactsSheet is the only state this code writes directly.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * drawerState.open() is a suspending call, so the drawer button's click handler launches it on
 * scope instead of calling it from the non-suspending onClick.
 */
@Composable
internal fun ChatScreenBarContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: ChatViewModel,
    uiState: ChatUiState,
    onRequestArtifacts: () -> Unit,
    onNewConversation: () -> Unit,
    isNewChat: Boolean,
    activeConversationSummary: ConversationSummary?,
    userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    showArtifactsSheet: MutableState<Boolean>,
) = @Composable {
    // ── Compact Unified Header ────────────────────────────
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Drawer toggle
        IconButton(
            onClick = { scope.launch { drawerState.open() } },
            modifier = Modifier.size(34.dp)
        ) {
            Icon(Icons.Default.Menu, "History", Modifier.size(18.dp), MaterialTheme.colorScheme.onSurface)
        }

        // ── Title Pill ──────────────────────────────────
        val titleShape = RoundedCornerShape(8.dp)
        // weight(1f) gives the title pill all the width left after the fixed-size buttons and the
        // optional prompt pill, so the title area is what shrinks on narrow screens.
        Surface(
            onClick = { viewModel.setShowConversationPickerSheet(true) },
            modifier = Modifier.weight(1f),
            shape = titleShape,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
        ) {
            // ChatScreenHeader gets the same state this bar was given, so the bar keeps no copy of
            // title data of its own.
            ChatScreenHeader(
                isNewChat = isNewChat,
                uiState = uiState,
                activeConversationSummary = activeConversationSummary,
                userPromptSteps = userPromptSteps,
                viewModel = viewModel,
            )
        }

        // Quick jump pill that opens the user prompts sheet
        if (uiState.steps.isNotEmpty()) {
            // This pill is composed only once uiState.steps has entries, so an empty conversation
            // shows no prompt pill, and the title pill's weight takes up the freed width.
            Surface(
                onClick = { viewModel.setShowPromptsSheet(true) },
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFF0C4A6E),
                border = BorderStroke(1.dp, Color(0xFF38BDF8).copy(alpha = 0.6f))
            ) {
                // The label is built from userPromptSteps, not uiState.steps, so its count can
                // differ from the total number of steps.
                UserPromptCountLabel(userPromptSteps = userPromptSteps)
            }
        }

        // Search in-chat
        IconButton(
            onClick = { viewModel.toggleInChatSearch(!uiState.isInChatSearchActive) },
            modifier = Modifier.size(32.dp)
        ) {
            // The tint follows uiState.isInChatSearchActive, and the click passes the negation of
            // that same flag, so each tap flips search based on the value from the last
            // recomposition.
            Icon(
                Icons.Default.Search,
                "Find in conversation",
                Modifier.size(18.dp),
                tint = if (uiState.isInChatSearchActive) Color(0xFF38BDF8) else MaterialTheme.colorScheme.onSurface
            )
        }

        // Artifacts
        IconButton(
            onClick = { onRequestArtifacts(); showArtifactsSheet.value = true },
            modifier = Modifier.size(32.dp)
        ) {
            // The click calls onRequestArtifacts first and then sets showArtifactsSheet to true,
            // so the request is already made when the sheet opens.
            Icon(Icons.Default.Extension, "Artifacts", Modifier.size(18.dp), Color.Blue)
        }

        // New chat
        IconButton(
            onClick = onNewConversation,
            modifier = Modifier.size(32.dp)
        ) {
            // The bar hands new-chat handling entirely to onNewConversation and resets neither
            // isNewChat nor any other state itself.
            Icon(Icons.Default.Add, "New conversation", Modifier.size(18.dp), MaterialTheme.colorScheme.onBackground)
        }
    }
}
