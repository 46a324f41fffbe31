/*
 * Loads a conversation's cached artifacts; a DAO exception yields an empty list instead of
 * propagating.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.data.ArtifactEntity

internal suspend fun ChatViewModel.getCachedArtifacts(cid: String): List<ArtifactEntity> = runCatching {
        appDao.getArtifactsForConversation(cid)
    }.getOrElse { emptyList() }
