/*
 * Gzip-compresses the text of an artifact-content message and saves it as one artifact row for the
 * given conversation, named after the last path segment; any failure is logged and swallowed, so
 * the caller keeps running.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log

import dev.fenvomex.antimatter.core.data.ArtifactEntity
import dev.fenvomex.antimatter.core.data.GzipUtils
import dev.fenvomex.antimatter.core.network.InboundMessage

@Suppress("TooGenericExceptionCaught")
internal suspend fun ChatViewModel.insertArtifactContent(
    message: InboundMessage,
    cid: String
) {
    try {
        // The cast throws for any other message type, and the catch below only logs that.
        val compressed = GzipUtils.compress((message as InboundMessage.ArtifactContent).content)
        appDao.insertArtifacts(
            listOf(
                ArtifactEntity(
                    conversationId = cid,
                    path = message.path,
                    name = message.path.substringAfterLast("/"),
                    compressedContent = compressed
                )
            )
        )
    } catch (e: Exception) { Log.e("ChatViewModel", "ArtifactContent DB insert error", e) }
}
