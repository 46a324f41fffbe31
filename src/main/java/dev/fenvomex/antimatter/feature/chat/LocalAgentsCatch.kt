/*
 * Discards the error without logging it and emits an empty agent list in its place.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.data.AgentEntity
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<AgentEntity>>.localAgentsCatch(e: Throwable) {
    emit(emptyList())
}
