package dev.fenvomex.antimatter.feature.chat

import android.util.Log
import dev.fenvomex.antimatter.core.data.GzipUtils
import dev.fenvomex.antimatter.core.network.OutboundMessage
import kotlinx.coroutines.flow.update

/**
 * On success the decompressed text replaces activeArtifactContent; on any exception the state is left as
 * it was and the artifact is requested again for the current agent.
 */
internal fun ChatViewModel.applyDecompressedArtifact(
    compressedContent: ByteArray,
    cid: String,
    path: String,
) {
    try {
        val decompressed = GzipUtils.decompress(compressedContent)
        _uiState.update {
            it.copy(
                activeArtifactContent = decompressed,
            )
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to decompress artifact", e)
        // Cached content is unusable, so ask the server for the artifact again.
        webSocket.sendMessage(
            OutboundMessage.ReadArtifact(cid, path, activeAgentId = _uiState.value.activeAgentId),
        )
    }
}
