/*
 * Reads a cached conversation by id; on exception it logs a warning with the message and returns
 * null.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.ConversationEntity

internal suspend fun ChatViewModel.getCachedConversation(id: String): ConversationEntity? =
    runCatching { appDao.getConversation(id) }
        .onFailure { Log.w("ChatViewModel", "getConversation error: ${it.message}") }
        .getOrNull()
