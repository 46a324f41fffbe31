/*
 * Suspends to fetch the stored scroll-state pair for a chat id from ChatViewModel.
 */
package com.daltenor.aimon

import dev.fenvomex.antimatter.feature.chat.ChatViewModel

private suspend fun loadScrollState(chatViewModel: ChatViewModel, id: String): Pair<Int, Int> {
    return chatViewModel.getScrollState(id)
}
