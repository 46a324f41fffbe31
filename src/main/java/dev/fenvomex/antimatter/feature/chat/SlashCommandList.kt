/*
 * Lists the matching slash commands and turns a tap on one into either a send or an edit of the
 * input field. Each row shows the command and its description. A tap gives haptic feedback first.
 * A command marked to execute on tap is then sent, with dictation stopped first if it is running,
 * and the field is cleared. Any other command fills the field with its insertText. Either way the
 * resulting text goes to onTextChange and then to the dictation session, so the field and the
 * session end up holding the same text.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The slash command suggestions. A command that executes on tap is sent at once (dictation is
 * stopped first and the field cleared); any other puts its insertText into the field for the user
 * to add arguments.
 */
@Composable
internal fun SlashCommandList(
    matching: List<SlashCommandSpec>,
    haptic: HapticFeedback,
    stopListening: () -> Result<Unit?>,
    onSend: (String) -> Unit,
    dictationSession: SpeechDictationSession,
    isListening: Boolean,
    onTextChange: (String) -> Unit
) {
    LazyColumn {
        // Rows are keyed by the command string, so each spec in matching needs a distinct command.
        items(matching, key = { it.command }) { spec ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        val newText = if (spec.executeImmediatelyOnTap) {
                            // Dictation is stopped only while it is listening, and before the
                            // send. The Result that stopListening returns is not examined.
                            if (isListening) stopListening()
                            onSend(spec.command)
                            ""
                        } else {
                            spec.insertText
                        }
                        // The field is set first and the dictation session is told the same text
                        // afterwards. An executed command leaves both empty, while an inserted one
                        // leaves both holding insertText.
                        onTextChange(newText)
                        dictationSession.onManualTextChanged(newText)
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                // The command itself is drawn in semibold monospace in the accent colour, above
                // its description.
                Text(
                    spec.command,
                    color = Color(0xFF38BDF8),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
                // The description sits under the command in a smaller grey label.
                Text(spec.description, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
