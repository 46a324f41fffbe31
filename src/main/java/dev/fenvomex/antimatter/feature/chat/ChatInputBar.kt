/*
 * Passes chat state and callbacks straight through to MessageInput and works out whether input is
 * allowed.
 */
package dev.fenvomex.antimatter.feature.chat

import android.net.Uri
import androidx.compose.runtime.Composable

@Composable
internal fun ChatInputBar(
    uiState: ChatUiState,
    onSendPrompt: (String) -> Unit,
    onCancel: () -> Unit,
    onSelectImage: (Uri?) -> Unit,
    effectiveProvider: String
) {
    // A new chat (null, blank or "new" id) stays interactive even when isSessionInteractive is
    // false; for any other id the session flag decides.
    MessageInput(
        isGenerating = uiState.isGenerating,
        onSend = onSendPrompt,
        onCancel = onCancel,
        selectedImageUri = uiState.selectedImageUri,
        onSelectImage = onSelectImage,
        isInteractive = uiState.conversationId.isNullOrBlank() || uiState.conversationId == "new" || uiState.isSessionInteractive,
        nonInteractiveReason = uiState.nonInteractiveReason,
        activeProvider = effectiveProvider
    )
}
