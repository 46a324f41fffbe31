/*
 * Renders a settings card for session alerts. It shows a header, three toggle rows, two
 * test-notification buttons and a row of chime previews. The three toggle values arrive as Compose
 * State objects and are read during composition. Each toggle's callback writes the new value
 * through AimonAppPreferences rather than setting the State, so what the row shows follows
 * whatever drives those States. The test buttons go through the injected AimonNotificationManager,
 * and the preview buttons call AimonSoundPlayer directly with a per-source key.
 */
package com.daltenor.aimon

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class NotificationCardContent(
    private val context: Context,
    private val notifManager: AimonNotificationManager,
    private val notificationsEnabled: State<Boolean>,
    private val soundEnabled: State<Boolean>,
    private val vibrationEnabled: State<Boolean>,
    private val activeConversationId: String?
) : @Composable (ColumnScope) -> Unit {

    /**
     * Builds its own Column with 20dp padding, so the whole card sits as one child inside the
     * caller's column.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Header badge: a 32dp circle with an 18dp icon centred in it, which leaves (32 -
                // 18) / 2 = 7dp of ring on each side.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(Color(0xFF312E81), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // contentDescription is null, so accessibility services skip this icon and the
                    // title text beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.NotificationsActive,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFFA5B4FC)
                    )
                }
                // Gap between the badge and the two-line title block, which stacks the bold title
                // over the grey subtitle.
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text(
                        text = "Antigravity & agy Session Alerts",
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Alerts when a prompt finishes or an agent asks a question",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF9CA3AF)
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 1. Notifications Toggle
            SettingsToggleRow(
                Icons.Default.NotificationsActive,
                "Notifications On/Off",
                "Post system notifications that deep-link to the active session",
                notificationsEnabled.value
            ) { checked ->
                AimonAppPreferences.setNotificationsEnabled(context, checked)
            }
            // Each divider adds 10dp above and below, which spaces the three toggle rows evenly.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = Color(0xFF1F2430)
            )

            // 2. Sound Toggle
            SettingsToggleRow(
                Icons.Default.VolumeUp,
                "Sound On/Off",
                "Play the Antigravity Desktop IDE chime when a prompt completes or needs input",
                soundEnabled.value
            ) { checked ->
                AimonAppPreferences.setSoundEnabled(context, checked)
                // Only switching sound on plays the chime, as an immediate audible preview. The
                // preference is saved before the call. Switching it off just saves false and plays
                // nothing.
                if (checked) {
                    AimonSoundPlayer.playPromptAnsweredChime(context)
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = Color(0xFF1F2430)
            )

            // 3. Vibration Toggle
            SettingsToggleRow(
                Icons.Default.Vibration,
                "Vibration On/Off",
                "Vibrate phone on prompt answers and agent questions",
                vibrationEnabled.value
            ) { checked ->
                AimonAppPreferences.setVibrationEnabled(context, checked)
                // Mirrors the sound toggle: enabling fires one vibration through the notification
                // manager with the argument false, and disabling only saves the preference.
                if (checked) {
                    notifManager.triggerVibration(false)
                }
            }

            // Separates the toggles from the two action rows below. Each action row splits its
            // width with weight(1f) per button.
            Spacer(modifier = Modifier.height(14.dp))

            // Test notification buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both test buttons resolve the target id the same way. A null or blank id, or the
                // literal "new", collapses to "new"; any other id passes unchanged. For example, "
                // " becomes "new" while "c42" stays "c42". The event is then posted with the fixed
                // strings shown, this button sending "prompt_answered" with source "cli".
                OutlinedButton(
                    onClick = {
                        val targetCid = (activeConversationId.takeIf { !it.isNullOrBlank() && it != "new" } ?: "new")
                        notifManager.notifyAgentSessionEvent(
                            "prompt_answered",
                            targetCid,
                            "cli",
                            "Prompt Answered (Test)",
                            "aimon",
                            "Tap this notification to jump directly to the session in Chat.",
                            -1
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF38BDF8)
                    )
                ) {
                    Text("Test Answered", textAlign = TextAlign.Center)
                }

                // Same id resolution and call as the button before. Only the strings differ:
                // "agent_question", source "ide" and a body saying the agent is waiting.
                OutlinedButton(
                    onClick = {
                        val targetCid = (activeConversationId.takeIf { !it.isNullOrBlank() && it != "new" } ?: "new")
                        notifManager.notifyAgentSessionEvent(
                            "agent_question",
                            targetCid,
                            "ide",
                            "Agent Question (Test)",
                            "aimon",
                            "Agent is waiting for your decision. Tap to open session.",
                            -1
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFF59E0B)
                    )
                ) {
                    Text("Test Agent Asked", textAlign = TextAlign.Center)
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Chime preview per source
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each preview button calls the two-argument chime with its own source key: "cli",
                // "claude" or "cursor". This row does not read soundEnabled itself, and the first
                // button's label "Google CLI" differs from its key "cli".
                OutlinedButton(
                    onClick = { AimonSoundPlayer.playPromptAnsweredChime(context, "cli") },
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFF38BDF8)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Text("Google CLI", textAlign = TextAlign.Center)
                }

                // Same preview call with the key "claude". Reduced content padding keeps the label
                // fitting in a third of the row.
                OutlinedButton(
                    onClick = { AimonSoundPlayer.playPromptAnsweredChime(context, "claude") },
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFFDBA74)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Text("Claude", textAlign = TextAlign.Center)
                }

                // Last of three equal-weight buttons. After the two 8dp gaps, the remaining width
                // is split evenly between them.
                OutlinedButton(
                    onClick = { AimonSoundPlayer.playPromptAnsweredChime(context, "cursor") },
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFD8B4FE)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Text("Cursor", textAlign = TextAlign.Center)
                }
            }
        }
    }
}
