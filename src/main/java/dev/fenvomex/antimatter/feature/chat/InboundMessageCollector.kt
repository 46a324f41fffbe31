/*
 * Forwards each inbound message unchanged to the view model's handleInboundMessage and suspends
 * until that returns.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.InboundMessage

import kotlinx.coroutines.flow.FlowCollector

internal class InboundMessageCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<InboundMessage> {

    override suspend fun emit(message: InboundMessage) {
        viewModel.handleInboundMessage(message)
    }
}
