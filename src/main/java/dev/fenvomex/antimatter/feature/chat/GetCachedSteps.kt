/*
 * Reads a conversation's cached steps; on exception it logs a warning with the message and returns
 * an empty list.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.StepEntity

internal suspend fun ChatViewModel.getCachedSteps(id: String): List<StepEntity> =
    runCatching { appDao.getStepsForConversation(id) }
        .onFailure { Log.w("ChatViewModel", "getStepsForConversation error: ${it.message}") }
        .getOrElse { emptyList() }
