/*
 * Copies every bridge connection state into the view model's UI state. On each change into
 * CONNECTED, it requests history and resubscribes to the open conversation. The shared BooleanRef
 * holds the previous state between emissions.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.OutboundMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

internal class ConnectionStateCollector(
    private val viewModel: ChatViewModel,
    private val wasConnected: Ref.BooleanRef
) : FlowCollector<BridgeWebSocket.ConnectionState> {

    override suspend fun emit(state: BridgeWebSocket.ConnectionState) {
        val isConnected = state == BridgeWebSocket.ConnectionState.CONNECTED
        viewModel._uiState.update { it.copy(connectionState = state) }

        // On a fresh connection, reload history and resubscribe to the open conversation
        if (!wasConnected.element && isConnected) {
            viewModel.requestHistory()
            val cid = viewModel._uiState.value.conversationId
            if (cid != null && cid != "new") {
                // The current step count is sent as lastStepType, and the agent falls back to
                // "antigravity" when none is active.
                viewModel.webSocket.sendMessage(
                    OutboundMessage.SubscribeConversation(
                        conversationId = cid,
                        lastStepType = viewModel._uiState.value.steps.size,
                        lastStepIndex = viewModel.lastStepIndex,
                        agentId = viewModel._uiState.value.activeAgentId ?: "antigravity"
                    )
                )
            }
        }
        // This is set after the check so that only a false-to-true change triggers the reload, and
        // repeated CONNECTED emissions do not.
        wasConnected.element = isConnected
    }
}
