/*
 * Suspends while collecting the list's first visible item index, which snapshotFlow emits whenever
 * it changes, and passes each value to ChatStepVisibilityCollector until the coroutine is
 * cancelled.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeVisibleSteps(
    listState: LazyListState,
    uiState: ChatUiState,
    reversedItems: List<ChatItem>,
    onStepVisible: (Int) -> Unit
) {
    snapshotFlow { listState.firstVisibleItemIndex }
        .collect(ChatStepVisibilityCollector(uiState, reversedItems, onStepVisible))
}
