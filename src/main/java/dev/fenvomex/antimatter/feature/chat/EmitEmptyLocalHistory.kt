package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

// Falls back to an empty history when loading the local conversations fails.
internal suspend fun FlowCollector<List<ConversationEntity>>.emitEmptyLocalHistory(e: Throwable) {
    // The error is not rethrown, so collectors receive an empty list instead.
    emit(emptyList())
}
