/*
 * Passes each emitted list of local conversations to the view model's history rebuild.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class RebuildHistoryCollector(private val viewModel: ChatViewModel) :
    FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(localConversations: List<ConversationEntity>) {
        // Errors from one rebuild are logged and swallowed, so the upstream flow keeps delivering
        // later lists.
        try {
            viewModel.rebuildHistoryFromMap(localConversations)
        } catch (t: Throwable) {
            Log.e("ChatViewModel", "rebuildHistoryFromMap error", t)
        }
    }
}
