/*
 * Maps each chat UI state from the upstream flow to its active agent id, emitting one value per
 * state, repeats included.
 */
package dev.fenvomex.antimatter.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveAgentFlow(private val flow: Flow<ChatUiState>) :
    Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect { collector.emit(it.activeAgentId) }
    }
}
