/*
 * Renders a chat composer row with a multiline text field, an image-attach button, a mic toggle, a
 * stop button shown during generation, and a send button. The class keeps no state of its own.
 * Text and the listening flag live in caller-owned MutableState objects that this code both reads
 * and writes. Every manual edit and every clear after sending is passed to the dictation session
 * with the full new text. Sending first stops any active listening, then passes the text to onSend
 * and clears the field.
 */
package dev.fenvomex.antimatter.feature.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The flags and the selected image are plain values captured at construction, so a change to them
 * only appears when the caller builds and invokes a new instance. Changes to textState and
 * isListening trigger recomposition on their own.
 */
internal class MessageInputRowContent(
    private val isInteractive: Boolean,
    private val dictationSession: SpeechDictationSession,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val isImageAttachmentSupported: Boolean,
    private val haptic: HapticFeedback,
    private val stopListening: () -> Result<Unit?>,
    private val startListening: () -> Any,
    private val isGenerating: Boolean,
    private val onCancel: () -> Unit,
    private val selectedImageUri: Uri?,
    private val onSend: (String) -> Unit,
    private val textState: MutableState<String>,
    private val placeholderText: String,
    private val isListening: MutableState<Boolean>,
) {
    /**
     * Declared as an operator, so an instance can be called like a composable function, for
     * example `content()`.
     */
    @Composable
    operator fun invoke() {
        // Bottom alignment keeps the buttons on the last line while the text field grows to as
        // many as six lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // ── Text field with internal hint ─────────────────────────────────
            BasicTextField(
                value = textState.value,
                onValueChange = { value ->
                    if (isInteractive) {
                        // Edits are written back only when interactive. Input arriving while
                        // disabled is dropped, and the field itself is also disabled then.
                        textState.value = value
                        // The session receives the whole current text on each keystroke, not just
                        // the change.
                        dictationSession.onManualTextChanged(value)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                enabled = isInteractive,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = if (isInteractive) Color.White else Color(0xFF6B7280),
                ),
                cursorBrush = SolidColor(Color(0xFF6C5CE7)),
                maxLines = 6,
                decorationBox = { innerTextField ->
                    if (textState.value.isEmpty()) {
                        // The placeholder is drawn under the inner field only while the text is
                        // exactly empty. A single space hides it, even though the send check
                        // treats blank text as nothing to send.
                        Text(
                            text = placeholderText,
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color(0xFF9CA3AF),
                        )
                    }
                    innerTextField()
                },
            )

            // ── Image attachment ──────────────────────────────────────────────
            IconButton(
                onClick = {
                    photoPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                modifier = Modifier.size(36.dp),
                enabled = isImageAttachmentSupported,
            ) {
                // Enabled depends only on isImageAttachmentSupported, not on isInteractive. When
                // unsupported, the icon is dimmed to 45% alpha and its content description says so
                // for screen readers.
                Icon(
                    imageVector = Icons.Default.Image,
                    contentDescription = if (isImageAttachmentSupported) "Attach image" else "Image analysis unsupported",
                    tint = if (isImageAttachmentSupported) Color(0xFF9CA3AF) else Color(0xFF9CA3AF).copy(alpha = 0.45f),
                )
            }

            // Spacing between the attach and mic buttons.
            Spacer(modifier = Modifier.width(4.dp))

            // ── Mic toggle ────────────────────────────────────────────────────
            IconButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    if (isListening.value) stopListening() else startListening()
                },
                modifier = Modifier
                    .size(36.dp)
                    .then(
                        if (isListening.value) {
                            // A translucent red circle behind the mic marks the listening state.
                            Modifier.background(Color(0xFFEF4444).copy(alpha = 0.22f), CircleShape)
                        } else {
                            // An empty Modifier leaves the size-only chain unchanged when not
                            // listening.
                            Modifier
                        },
                    ),
                enabled = isInteractive,
            ) {
                // The mic click ignores the results of stopListening and startListening. Only the
                // isListening state, changed elsewhere, switches these branches.
                if (isListening.value) {
                    // The transition exists only inside the listening branch, so the pulse starts
                    // when listening begins and is discarded when the branch leaves composition.
                    val transition = rememberInfiniteTransition(label = "mic_pulse")
                    // Alpha goes from 1 to 0.3 over 600 ms, then reverses. A full fade-out and
                    // fade-in cycle therefore takes 1.2 s.
                    val alpha by transition.animateFloat(
                        initialValue = 1f,
                        targetValue = 0.3f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(600),
                            repeatMode = RepeatMode.Reverse,
                        ),
                        label = "mic_alpha",
                    )
                    // The animated alpha scales the red tint, which produces the pulse.
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "Stop listening",
                        tint = Color(0xFFEF4444).copy(alpha = alpha),
                    )
                } else {
                    // The idle mic uses the same 45% dimming as the attach icon when input is
                    // disabled.
                    Icon(
                        imageVector = Icons.Default.MicNone,
                        contentDescription = "Start voice input",
                        tint = if (isInteractive) Color(0xFF9CA3AF) else Color(0xFF9CA3AF).copy(alpha = 0.45f),
                    )
                }
            }

            // Gap before the stop and send buttons.
            Spacer(modifier = Modifier.width(6.dp))

            // ── Stop button (visible while generating) ────────────────────────
            if (isGenerating) {
                // Not gated by isInteractive, so cancelling stays possible whenever generation is
                // running.
                FilledIconButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onCancel()
                    },
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("stop_generating_button"),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color(0xFFEF4444),
                        contentColor = Color.White,
                    ),
                ) { Text("■") }
            }

            // ── Send button (hidden while generating with no text or image) ───
            if (!isGenerating || textState.value.isNotBlank() || selectedImageUri != null) {
                // While generating, the stop button sits before send. This extra 6 dp gap
                // separates them. For example, typing "hi" during generation shows both buttons,
                // while blank text with no image shows only stop.
                if (isGenerating) Spacer(modifier = Modifier.width(6.dp))
                // Listening is stopped before the send check. A tap with nothing to send still
                // ends dictation.
                FilledIconButton(
                    onClick = {
                        if (isListening.value) stopListening()
                        if (isInteractive && (textState.value.isNotBlank() || selectedImageUri != null)) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            // An image with empty text still sends, calling onSend(""). The text
                            // is passed untrimmed.
                            onSend(textState.value)
                            // The field is cleared only after onSend returns. The session is then
                            // told the text is empty, matching how manual edits are reported.
                            textState.value = ""
                            dictationSession.onManualTextChanged("")
                        }
                    },
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("send_message_button"),
                    enabled = isInteractive,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color(0xFF6C5CE7),
                        contentColor = Color.White,
                    ),
                ) { Icon(Icons.Default.ArrowUpward, "Send") }
            }
        }
    }
}
