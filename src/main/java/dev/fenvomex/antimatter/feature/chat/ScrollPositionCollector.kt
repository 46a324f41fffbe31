/*
 * Saves each emitted scroll position, given as an item index and an offset, for the conversation
 * currently shown in the view model's UI state.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ScrollPositionCollector(private val viewModel: ChatViewModel) :
    FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(scrollState: Pair<Int, Int>) {
        val (index, offset) = scrollState
        val cid = viewModel._uiState.value.conversationId
        // When no conversation is open, the position is dropped.
        if (cid != null) {
            // The DAO write runs on the IO dispatcher, and its exceptions are logged and swallowed
            // so collection continues.
            withContext(Dispatchers.IO) {
                try {
                    viewModel.appDao.updateScrollState(cid, index, offset)
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "updateScrollState error", e)
                }
            }
        }
    }
}
