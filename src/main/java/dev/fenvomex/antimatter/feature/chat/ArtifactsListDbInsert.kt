/*
 * Turns a received artifact list into artifact rows for one conversation and saves them in one
 * batch. Compressed content already stored under the same conversation and path is carried over.
 * Errors are logged and dropped.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log

import dev.fenvomex.antimatter.core.data.ArtifactEntity
import dev.fenvomex.antimatter.core.network.InboundMessage

@Suppress("CyclomaticComplexMethod", "TooGenericExceptionCaught")
internal suspend fun ChatViewModel.insertArtifactsList(
    message: InboundMessage,
    cid: String
) {
    try {
        // Keep already downloaded content for artifacts that are still listed
        val entities = (message as InboundMessage.ArtifactsList).artifacts.map { node ->
            ArtifactEntity(
                conversationId = cid,
                path = node.path,
                name = node.name,
                compressedContent = appDao.getArtifact(cid, node.path)?.compressedContent
            )
        }
        // An artifact with no stored row is saved with null content.
        appDao.insertArtifacts(entities)
    } catch (e: Exception) { Log.e("ChatViewModel", "ArtifactsList DB insert error", e) }
}
