/*
 * Streams conversations into a collector: only one agent's conversations when an agent id is
 * given, all conversations when it is null. If the DAO call itself throws, it is replaced by a
 * one-shot empty-list flow. Errors raised later by the DAO flow are logged and replaced by a
 * single empty list, which then ends that stream.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun ChatViewModel.emitConversationsForAgent(
    collector: FlowCollector<List<ConversationEntity>>,
    agentId: String?,
) {
    // Falls back to an empty list when the DAO cannot provide a flow.
    val flow: Flow<List<ConversationEntity>> = if (agentId != null) {
        val safeFlow = try {
            appDao.getConversationsForAgentFlow(agentId)
        } catch (_: Throwable) {
            null
        } ?: flowOf(emptyList())

        safeFlow.catch { e ->
            Log.w("ChatViewModel", "getConversationsForAgentFlow error: ${e.message}")
            emit(emptyList())
        }
    } else {
        val safeFlow = try {
            appDao.getAllConversationsFlow()
        } catch (_: Throwable) {
            null
        } ?: flowOf(emptyList())

        safeFlow.catch { e ->
            Log.w("ChatViewModel", "getAllConversationsFlow error: ${e.message}")
            emit(emptyList())
        }
    }

    // Suspends until the chosen flow completes, forwarding every list to the collector.
    collector.emitAll(flow)
}
