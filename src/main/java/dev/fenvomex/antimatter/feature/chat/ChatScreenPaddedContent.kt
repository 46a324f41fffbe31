/*
 * Renders the chat screen body as a composable function object that receives the caller's padding.
 * What it shows is driven by the passed ChatUiState and a few MutableState holders, and user
 * actions go back through ChatViewModel methods or the injected callbacks. A column stacks status
 * banners and the search bar over either the conversation browser or a reversed, bottom-anchored
 * chat list, and each step row that comes on screen is reported through onStepVisible. After the
 * column, sheets and dialogs are added according to state flags, and most of them close by setting
 * their own flag back to false.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Pair

@OptIn(ExperimentalMaterial3Api::class)
internal class ChatScreenPaddedContent(
    private val uiState: ChatUiState,
    private val viewModel: ChatViewModel,
    private val promptsSheetState: SheetState,
    private val pickerSheetState: SheetState,
    private val artifactsSheetState: SheetState,
    private val onClearArtifactContent: () -> Unit,
    private val onSearchHistory: (String) -> Unit,
    private val onSubscribeConversation: (String) -> Unit,
    private val listState: LazyListState,
    private val reversedItems: List<ChatItem>,
    private val onStepVisible: (Int) -> Unit,
    private val onRequestArtifactContent: (String) -> Unit,
    private val onAcceptEdits: () -> Unit,
    private val onRejectEdits: () -> Unit,
    private val scope: CoroutineScope,
    private val isScrolledUp: State<Boolean>,
    private val unreadCount: MutableState<Int>,
    private val userPromptSteps: List<Pair<Int, TrajectoryStep>>,
    private val onNewConversation: () -> Unit,
    private val showArtifactsSheet: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied first so that the banners and the list sit inside it,
        // and fillMaxSize gives the weighted child below a bounded height to fill.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Every connection state other than CONNECTED shows this banner above everything else.
            if (uiState.connectionState != BridgeWebSocket.ConnectionState.CONNECTED) {
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
                    ConnectionLostContent()
                }
            }
            val errorMsg = uiState.error
            if (errorMsg != null) {
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error) {
                    ChatErrorBannerText(uiState)
                }
            }
            if (uiState.isInChatSearchActive) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF141824),
                    border = BorderStroke(1.dp, Color(0xFF2A324B)),
                ) {
                    ChatSearchBarContent(uiState, viewModel).Content()
                }
            }
            // With no open conversation and nothing running, the history browser replaces the chat list.
            val isLandingBrowser = (uiState.conversationId == null || uiState.conversationId == "new") &&
                uiState.steps.isEmpty() && !uiState.isGenerating
            // "new" counts the same as a missing id, both here and in sourceLoading below. A fresh
            // conversation therefore stays on the browser until it has a step or generation
            // starts.
            if (isLandingBrowser) {
                ConversationBrowserPanel(
                    uiState = uiState,
                    onSearchHistory = remember(onSearchHistory) { { q: String -> onSearchHistory(q) } },
                    onWorkspaceFilterChange = remember(viewModel) { { ws: String -> viewModel.setWorkspaceFilter(ws) } },
                    onRefreshHistory = remember(viewModel) { { viewModel.refreshHistory() } },
                    onShowOlderSessions = remember(viewModel) { { show: Boolean -> viewModel.setShowOlderSessions(show) } },
                    onSubscribeConversation = remember(onSubscribeConversation) { { cid: String -> onSubscribeConversation(cid) } },
                    onConversationSelected = remember(viewModel) { { cid: String, stepIdx: Int? ->
                        viewModel.selectConversationAndFocusPrompt(cid, stepIdx)
                    } },
                    modifier = Modifier.fillMaxSize().weight(1f),
                )
            } else {
            // weight(1f) gives the list whatever height the banners leave, and the Box lets the
            // scroll button overlay its bottom end.
            Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.TopStart) {
                // Reports the original step indices of the items currently on screen. The effect
                // outlives this composition, so it reads the latest state and items.
                val currentUiState by rememberUpdatedState(uiState)
                val currentItems by rememberUpdatedState(reversedItems)
                // Keyed only on listState, so the collector keeps running across recompositions
                // and restarts only when a different list state is passed in.
                LaunchedEffect(listState) {
                    // snapshotFlow emits each time the visible item info changes, so a step can be
                    // reported many times while it stays on screen during scrolling.
                    snapshotFlow { listState.layoutInfo.visibleItemsInfo }.collect { visibleItems ->
                        val sourceLoading = currentUiState.connectionState == BridgeWebSocket.ConnectionState.CONNECTED &&
                            currentUiState.conversationId != null && currentUiState.conversationId != "new" &&
                            currentUiState.steps.isEmpty()

                        // When a connected, real conversation has no steps yet, sourceLoading is
                        // true and every row is skipped.
                        visibleItems.forEach { itemInfo ->
                            val key = itemInfo.key as? String
                            if (key != null) {
                                // Keys come from the itemsIndexed key function below. For example,
                                // "step_4_17" splits into step, 4 and 17, and 17 is reported.
                                // "typing_indicator" splits into two parts and is ignored.
                                val parts = key.split("_")
                                if (parts.size == 3 && parts[0] == "step") {
                                    val origIdx = parts[2].toIntOrNull()
                                    if (origIdx != null && !sourceLoading) {
                                        onStepVisible(origIdx)
                                    }
                                } else if (parts.size == 3 && parts[0] == "batch") {
                                    // For a batch, the middle part is the position in the reversed
                                    // list. "batch_2_9" looks up currentItems[2] and, if that is a
                                    // ThoughtGroup, reports its firstOriginalIndex. A bad number,
                                    // an out-of-range position or a different item type yields
                                    // null, and nothing is sent.
                                    val group = parts[1].toIntOrNull()
                                        ?.let { currentItems.getOrNull(it) } as? ChatItem.ThoughtGroup
                                    if (group != null && !sourceLoading) {
                                        onStepVisible(group.firstOriginalIndex)
                                    }
                                }
                            }
                        }
                    }
                }

                // reverseLayout puts item 0 at the bottom, so reversedItems is expected newest
                // first and the list opens anchored at the latest entry.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 16.dp),
                    reverseLayout = true,
                ) {
                    if (uiState.isGenerating) {
                        // This item is emitted before the messages, so with reverseLayout it takes
                        // index 0, at the very bottom below the newest step.
                        item(key = "typing_indicator") {
                            TypingIndicatorItem()
                        }
                    }

                    // Keys combine the reversed position with the original step index. The
                    // visibility collector above parses this format back, so any change here must
                    // be matched there.
                    itemsIndexed(
                        items = reversedItems,
                        key = { index, item ->
                            when (item) {
                                is ChatItem.SingleStep -> "step_${index}_${item.originalIndex}"
                                is ChatItem.ThoughtGroup -> "batch_${index}_${item.firstOriginalIndex}"
                            }
                        },
                    ) { index, item ->
                        ChatItemContent(uiState, reversedItems, index, item, onAcceptEdits, onRejectEdits, onRequestArtifactContent, viewModel)
                    }
                }

                // Reading isScrolledUp.value makes this block recompose when the flag changes, and
                // the button exists only while it is true.
                if (isScrolledUp.value) {
                    val onScroll = remember(scope, listState) { { scrollToLatest(scope, listState) } }
                    SmallFloatingActionButton(
                        onClick = onScroll,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        ScrollToLatestContent(unreadCount)
                    }
                }
            }
            }
        }

        // ModalBottomSheet and Dialog open in their own windows, so emitting them after the column
        // does not lay them out inside it; their order here only sets composition order.
        if (uiState.showPromptsSheet) {
            val onDismiss = remember(viewModel) { { viewModel.setShowPromptsSheet(false) } }
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                sheetState = promptsSheetState,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                ChatPromptsSheetContent(userPromptSteps, uiState, viewModel)
            }
        }

        if (uiState.showConversationPickerSheet) {
            val onDismiss = remember(viewModel) { { viewModel.setShowConversationPickerSheet(false) } }
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                sheetState = pickerSheetState,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                with(ChatSheetContent(uiState, onSearchHistory, viewModel, onSubscribeConversation, onNewConversation)) { Content() }
            }
        }

        if (showArtifactsSheet.value) {
            // This sheet is controlled by the local showArtifactsSheet holder rather than by
            // uiState, so dismissing it writes that holder directly instead of calling the view
            // model.
            val onDismiss = remember { { showArtifactsSheet.value = false } }
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                sheetState = artifactsSheetState,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                ChatArtifactsSheetContent(uiState, onRequestArtifactContent, scope, artifactsSheetState, showArtifactsSheet)
            }
        }

        val artifactContent = uiState.activeArtifactContent
        // The dialog stays up while content is present, and onClearArtifactContent handles the
        // dismiss request. usePlatformDefaultWidth = false lets the content be wider than the
        // platform's default dialog width.
        if (artifactContent != null) {
            Dialog(
                onDismissRequest = onClearArtifactContent,
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                ChatArtifactDialogContent(onClearArtifactContent, uiState)
            }
        }

        if (uiState.showModelPickerDialog) {
            // lowercase makes the match ignore case, so "Claude" and "claude" both pick
            // CLAUDE_MODEL_OPTIONS. "antigravity" and any unknown provider fall to
            // AVAILABLE_MODEL_OPTIONS.
            val activeOptions = when (uiState.activeProvider.lowercase()) {
                "claude" -> CLAUDE_MODEL_OPTIONS
                "cursor" -> CURSOR_MODEL_OPTIONS
                else -> AVAILABLE_MODEL_OPTIONS
            }
            AlertDialog(
                onDismissRequest = remember(viewModel) { { viewModel.setShowModelPickerDialog(false) } },
                confirmButton = {
                    ModelPickerConfirm(viewModel)
                },
                title = { ModelPickerTitle() },
                text = {
                    ModelOptionsColumn(activeOptions, uiState, viewModel)
                },
            )
        }

        if (uiState.showProviderPickerDialog) {
            // The first element of each triple is the provider id. "claude" and "cursor" match the
            // cases of the model switch above, and the two other strings are passed with it to
            // ProviderOptionsColumn. The list is rebuilt on each recomposition while the dialog is
            // shown.
            val providerOptions = listOf(
                Triple("antigravity", "Google Antigravity (agy)", "Gemini 4 Argon & Antigravity IDE/CLI"),
                Triple("claude", "Claude Code CLI (claude)", "Anthropic Claude Sonnet 4.6 & Opus 4.7"),
                Triple("cursor", "Cursor Agent CLI (cursor-agent)", "Cursor Agent multi-model CLI"),
            )
            AlertDialog(
                onDismissRequest = remember(viewModel) { { viewModel.setShowProviderPickerDialog(false) } },
                confirmButton = {
                    ProviderPickerDismissButton(viewModel)
                },
                title = { ProviderPickerTitle() },
                text = {
                    ProviderOptionsColumn(providerOptions, uiState, viewModel)
                },
            )
        }
    }

    /**
     * animateScrollToItem suspends, so it is launched in the passed scope from the non-suspending
     * click handler. Index 0 is the bottom row: the typing indicator while generating, otherwise
     * the newest item.
     */
    private fun scrollToLatest(scope: CoroutineScope, listState: LazyListState) {
        scope.launch {
            listState.animateScrollToItem(0)
        }
    }
}
