/*
 * Handles a failed conversations flow by logging a warning with the error message and then
 * emitting an empty list in place of data.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<ConversationEntity>>.logConversationsFlowError(
    e: Throwable
) {
    Log.w("ChatViewModel", "conversations flow error: ${e.message}")
    emit(emptyList())
}
