package dev.fenvomex.antimatter.feature.chat

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import dev.fenvomex.antimatter.core.network.StepCase
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

/**
 * The chat tab: the history drawer around a Scaffold whose top bar is the header and the chip
 * row, whose bottom bar is the prompt input and whose content is the step list (or the history
 * browser for a chat not yet started). viewModel is the same instance the caller holds (same
 * store owner); the pieces use it for their own flags and actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    uiState: ChatUiState,
    onSendMessage: (String) -> Unit,
    onCancelMessage: () -> Unit,
    onNewChat: () -> Unit,
    onSwitchConversation: (String) -> Unit,
    onAcceptEdits: () -> Unit,
    onRejectEdits: () -> Unit,
    onModelClick: () -> Unit,
    onDisconnect: () -> Unit,
    onScrollIndexChanged: (Int, Int) -> Unit,
    onLoadOlderMessages: () -> Unit,
    onRequestArtifacts: () -> Unit,
    onRequestArtifactContent: (String) -> Unit,
    onClearActiveArtifact: () -> Unit,
    onSwitchAgent: (String) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onImageSelected: (Uri?) -> Unit,
    onStepVisible: (Int) -> Unit,
    onOpenSettingsTab: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val promptsSheetState = rememberModalBottomSheetState()
    val pickerSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val artifactsSheetState = rememberModalBottomSheetState()
    val showArtifactsSheet = remember { mutableStateOf(false) }
    val unreadCount = remember { mutableStateOf(0) }

    val isNewChat = uiState.conversationId.isNullOrBlank() || uiState.conversationId == "new"
    val activeConversationSummary = uiState.history.find { it.id == uiState.conversationId }
    // An open conversation speaks its own source's language (slash commands, image support); a
    // new chat the chosen provider's. Same fallbacks as the header's source badge.
    val effectiveProvider = if (isNewChat) uiState.activeProvider else
        activeConversationSummary?.source?.takeIf { it.isNotBlank() } ?: uiState.activeSessionSource.ifBlank { uiState.activeProvider }
    val userPromptSteps = remember(uiState.steps) {
        uiState.steps.withIndex().filter { it.value.stepCase == StepCase.USER_INPUT }.map { it.index to it.value }
    }
    // Newest first: the list is laid out reversed, so item 0 sits at the bottom.
    val reversedItems = remember(uiState.steps, uiState.isGenerating) {
        groupStepsIntoChatItems(uiState.steps, uiState.isGenerating).asReversed()
    }

    // One list state per conversation, starting at the position saved for it.
    val listState = key(uiState.conversationId) {
        rememberLazyListState(uiState.initialScrollIndex, uiState.initialScrollOffset)
    }
    val isScrolledUp = remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    val onLoadOlder = rememberUpdatedState(onLoadOlderMessages)
    val onScroll = rememberUpdatedState(onScrollIndexChanged)

    // A saved position read after the list was created still applies.
    LaunchedEffect(listState, uiState.initialScrollIndex, uiState.initialScrollOffset) {
        if (uiState.initialScrollIndex > 0 || uiState.initialScrollOffset > 0) {
            listState.scrollToItem(uiState.initialScrollIndex, uiState.initialScrollOffset)
        }
    }
    // Reports where the list rests (the first value is the restored one, not news).
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .drop(1)
            .collect { (index, offset) -> onScroll.value(index, offset) }
    }
    // Reaching the top (the last item of the reversed list) asks for older steps.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
        }
            .distinctUntilChanged()
            .filter { it }
            .collect { onLoadOlder.value() }
    }
    // Items that arrive while scrolled up count as unread until the list is back at the bottom.
    val seenItems = remember(listState) { mutableIntStateOf(reversedItems.size) }
    LaunchedEffect(reversedItems.size, isScrolledUp.value) {
        if (!isScrolledUp.value) unreadCount.value = 0
        else if (reversedItems.size > seenItems.intValue) unreadCount.value += reversedItems.size - seenItems.intValue
        seenItems.intValue = reversedItems.size
    }
    // A focused step (prompt jump, in-chat match) is scrolled into view once its item exists.
    LaunchedEffect(uiState.focusedOriginalStepIndex, reversedItems.isNotEmpty()) {
        val target = uiState.focusedOriginalStepIndex ?: return@LaunchedEffect
        val pos = reversedItems.indexOfFirst {
            when (it) {
                is ChatItem.SingleStep -> it.originalIndex == target
                is ChatItem.ThoughtGroup -> target in it.firstOriginalIndex until it.firstOriginalIndex + it.steps.size
            }
        }
        if (pos >= 0) listState.animateScrollToItem(pos + if (uiState.isGenerating) 1 else 0)
    }
    // "/settings" sets the flag; the caller switches tabs and the view model clears it.
    LaunchedEffect(uiState.pendingOpenSettingsTab) {
        if (uiState.pendingOpenSettingsTab) {
            onOpenSettingsTab()
            viewModel.consumePendingOpenSettingsTab()
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                AgentPickerRow(uiState.availableAgents, uiState.activeAgentId, onSwitchAgent)
                ModalDrawerSheetContent(uiState, onSearchQueryChanged, viewModel, onSwitchConversation, scope, drawerState, onDisconnect)
            }
        }
    ) {
        Scaffold(
            topBar = {
                Column {
                    ChatScreenBarContent(
                        scope, drawerState, viewModel, uiState, onRequestArtifacts, onNewChat, isNewChat,
                        activeConversationSummary, userPromptSteps, showArtifactsSheet
                    )()
                    ChatChipRowBar(
                        uiState, scope, drawerState, viewModel, onRequestArtifacts, onNewChat,
                        activeConversationSummary, userPromptSteps, showArtifactsSheet
                    )
                }
            },
            bottomBar = { ChatInputBar(uiState, onSendMessage, onCancelMessage, onImageSelected, effectiveProvider) },
            containerColor = Color(0xFF0D0D12)
        ) { padding ->
            // Invoked directly: a class instance handed over as a composable function type fails
            // at run time (AbstractMethodError), since the Compose compiler rewrites the type.
            ChatScreenPaddedContent(
                uiState, viewModel, promptsSheetState, pickerSheetState, artifactsSheetState,
                onClearActiveArtifact, onSearchQueryChanged, onSwitchConversation, listState, reversedItems,
                onStepVisible, onRequestArtifactContent, onAcceptEdits, onRejectEdits, scope,
                isScrolledUp, unreadCount, userPromptSteps, onNewChat, showArtifactsSheet
            )(padding)
        }
    }
}
