/*
 * Maps the first visible list index to a chat item and reports that item's originalIndex through
 * onStepVisible.
 */
package dev.fenvomex.antimatter.feature.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatStepVisibilityCollector(
    private val uiState: ChatUiState,
    private val reversedItems: List<ChatItem>,
    private val onStepVisible: (Int) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(firstVisible: Int) {
        // While generating, one is subtracted, so firstVisible 3 reads reversedItems[2]; an
        // out-of-range result such as -1 reports nothing.
        val adjustedFirst = if (uiState.isGenerating) firstVisible - 1 else firstVisible
        if (adjustedFirst in reversedItems.indices) {
            when (val item = reversedItems[adjustedFirst]) {
                is ChatItem.SingleStep -> onStepVisible(item.originalIndex)
                is ChatItem.ThoughtGroup -> onStepVisible(item.originalIndex)
            }
        }
    }
}
