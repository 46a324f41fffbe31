/*
 * Sets up Android notification channels and turns agent session events into a chime, a vibration
 * and a high-priority system notification. The notification is skipped when the user is already
 * viewing that session. Construction initializes preferences and creates both channels.
 * notifyAgentSessionEvent is the entry point: it filters by provider setting, drops repeated step
 * events through a bounded set, plays sound, vibrates and then calls postSystemNotification. The
 * dedup set, its lock and the ID counter live in the companion object, so every instance shares
 * them.
 */
package com.daltenor.aimon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

class AimonNotificationManager(private val context: Context) {

    /**
     * A safe cast; when it yields null, ensureChannels and postSystemNotification return early and
     * nothing is posted.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    init {
        // Preferences are initialized before channels are created so later preference reads in
        // this instance have a backing store.
        AimonAppPreferences.init(context)
        ensureChannels()
    }

    /**
     * This runs from init and again before each post; re-creating a channel with an existing ID
     * does not add a second channel.
     */
    fun ensureChannels() {
        val manager = notificationManager ?: return

        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE,
            "Background Connection",
            NotificationManager.IMPORTANCE_LOW // Low importance so it doesn't vibrate/beep for servicing, but stays visible in status bar
        ).apply {
            description = "Persistent aimon mobile SSE connection"
            setShowBadge(false)
        }

        val alertsChannel = NotificationChannel(
            CHANNEL_AGENT_ALERTS,
            "Antigravity Session Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications when Antigravity or agy answers a prompt or asks a question"
            setSound(null, null) // Sound is played separately by AimonSoundPlayer
            enableVibration(false) // We handle vibration manually based on settings
            setShowBadge(true)
        }

        manager.createNotificationChannel(serviceChannel)
        manager.createNotificationChannel(alertsChannel)
    }

    /**
     * Plays a vibration pattern; agent questions get a longer pattern than answered prompts
     */
    fun triggerVibration(isQuestion: Boolean = false) {
        try {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            // If the manager service or its default vibrator is absent, the method returns without
            // vibrating.
            val vibrator: Vibrator = vibratorManager?.defaultVibrator ?: return

            if (!vibrator.hasVibrator()) {
                return
            }

            val timings: LongArray

            if (isQuestion) {
                // Alert pattern: [delay, vibrate, sleep, vibrate, sleep, vibrate]
                // 130ms on, 70ms off, 130ms on, 70ms off, 220ms on
                timings = longArrayOf(0, 130, 70, 130, 70, 220)
            } else {
                // Soft confirm pattern: [delay, vibrate, sleep, vibrate]
                // 160ms short pulse, 80ms off, 210ms pulse
                timings = longArrayOf(0, 160, 80, 210)
            }

            // A repeat index of -1 plays the waveform once. The question pattern lasts
            // 0+130+70+130+70+220 = 620 ms; the soft pattern lasts 450 ms.
            val effect = VibrationEffect.createWaveform(timings, -1)
            vibrator.vibrate(effect)
        } catch (e: Exception) {
            // Any exception from lookup or playback is logged and swallowed, so the caller still
            // goes on to post its notification.
            Log.w(TAG, "Vibration failed: ${e.message}")
        }
    }

    fun notifyAgentSessionEvent(
        event: String,
        conversationId: String,
        source: String = "cli",
        title: String = "",
        workspace: String = "",
        snippet: String = "",
        stepIndex: Int = -1
    ) {
        AimonAppPreferences.init(context)
        // The provider filter runs before dedup, so events from a disabled source are never
        // recorded in the shared set.
        if (!AimonAppPreferences.isProviderNotificationEnabled(source)) {
            return
        }

        // De-duplicate events per conversation step
        if (conversationId.isNotBlank() && stepIndex >= 0) {
            // The key has the form "abc:3:agent_question". A different event on the same step
            // gives a different key and is not suppressed.
            val deduplicationKey = "$conversationId:$stepIndex:$event"
            synchronized(notifiedEventsLock) {
                if (notifiedEvents.contains(deduplicationKey)) {
                    return
                }
                notifiedEvents.add(deduplicationKey)
                
                // Keep set size bounded (max 128 items), dropping the oldest entries
                while (notifiedEvents.size > 128) {
                    // LinkedHashSet iterates in insertion order, so the first element is the
                    // oldest. Adding the 129th key evicts exactly one entry.
                    val toRemove = notifiedEvents.iterator().next()
                    notifiedEvents.remove(toRemove)
                }
            }
        }

        // Only the exact string "agent_question" counts as a question; any other event string is
        // treated as an answered prompt.
        val isQuestion = event == "agent_question"

        // 1. In-App Sounds (Instant playback)
        if (AimonAppPreferences.soundEnabled.value) {
            if (isQuestion) {
                AimonSoundPlayer.playAgentQuestionChime(context, source)
            } else {
                AimonSoundPlayer.playPromptAnsweredChime(context, source)
            }
        }

        // 2. In-App Vibration
        if (AimonAppPreferences.vibrationEnabled.value) {
            triggerVibration(isQuestion)
        }

        // 3. System notification check: skip if user is actively viewing the transcript
        val isActivelyViewingSession = AimonAppPreferences.isAppInForeground &&
                AimonAppPreferences.currentTab == 0 &&
                conversationId.isNotBlank() && conversationId != "new" &&
                AimonAppPreferences.activeConversationId == conversationId &&
                stepIndex >= 0

        // Sound and vibration have already fired by this point. Only the visual notification is
        // suppressed, and only when every viewing condition holds and the global notification
        // setting is on.
        if (!isActivelyViewingSession && AimonAppPreferences.notificationsEnabled.value) {
            postSystemNotification(
                isQuestion,
                conversationId,
                source,
                title,
                workspace,
                snippet
            )
        }
    }

    private fun postSystemNotification(
        isQuestion: Boolean,
        conversationId: String,
        source: String,
        title: String,
        workspace: String,
        snippet: String
    ) {
        val manager = notificationManager ?: return
        // Without POST_NOTIFICATIONS granted, the method logs and returns before any channel or
        // notification work.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            Log.w(TAG, "POST_NOTIFICATIONS permission not granted; skipping visual notification")
            return
        }

        ensureChannels()

        // Blank or unrecognized sources, including the default "cli", fall through to the [AGY]
        // badge.
        val providerBadge = when (source.trim().lowercase()) {
            "claude" -> "[CLAUDE]"
            "ide" -> "[IDE]"
            "cursor" -> "[CURSOR]"
            else -> "[AGY]"
        }

        val effectiveTitle = title.ifBlank {
            // For example, conversation ID "abcdef123456" with a blank title gives "Session
            // abcdef12". A blank or "new" ID falls back to a tool name.
            if (conversationId.isNotBlank() && conversationId != "new") "Session ${conversationId.take(8)}"
            else when (source.trim().lowercase()) {
                "claude" -> "Claude Code"
                "cursor" -> "Cursor Agent"
                else -> "Antigravity"
            }
        }

        val headerPrefix = if (isQuestion) "$providerBadge Agent Question" else "$providerBadge Prompt Answered"
        // This yields, for example, "[CLAUDE] Agent Question • Session abcdef12".
        val notifTitle = "$headerPrefix • $effectiveTitle"
        
        val notifBody = buildString {
            if (workspace.isNotBlank()) {
                append("[$workspace] ")
            }
            append(snippet.ifBlank {
                if (isQuestion) "Agent is waiting for your input." else "Response completed."
            })
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the
            // intent through onNewIntent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (conversationId.isNotBlank()) {
                putExtra(EXTRA_OPEN_CONVERSATION_ID, conversationId)
            }
            if (source.isNotBlank()) {
                putExtra(EXTRA_OPEN_CONVERSATION_SOURCE, source)
            }
        }

        // Immutable PendingIntent, with a request code per conversation so each keeps its own extras
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The same conversation always maps to the same request code, so FLAG_UPDATE_CURRENT
        // overwrites that PendingIntent's extras. A blank ID takes a fresh counter value instead.
        val requestCode = if (conversationId.isNotBlank()) conversationId.hashCode() else notificationCounter.incrementAndGet()
        
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            pendingIntentFlags
        )

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_AGENT_ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notifTitle)
            .setContentText(notifBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notifBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // If it's a request for a specific conversation, use hash of conversationId, else use a counter
        val uniqueId = if (conversationId.isNotBlank() && conversationId != "new") 
            (conversationId.hashCode() and 0x7FFF) + 2000 
        else 
            notificationCounter.incrementAndGet()

        // For a real conversation, the hash is masked to 0..32767 and offset to 2000..34767.
        // Repeated events therefore replace that conversation's earlier notification, while blank
        // or "new" IDs each get a new counter ID.
        manager.notify(uniqueId, notification)
    }

    companion object {
        private const val TAG = "AimonNotifManager"
        /**
         * This lock guards every read and write of notifiedEvents, because events can arrive on
         * any thread.
         */
        private val notifiedEventsLock = Object()
        /**
         * This set is static, so dedup spans all manager instances for the life of the process and
         * is capped at 128 keys.
         */
        private val notifiedEvents = LinkedHashSet<String>()
        
        const val CHANNEL_SERVICE = "aimon_service"
        const val CHANNEL_AGENT_ALERTS = "aimon_agent_alerts"
        
        const val PREFS_NAME = "aimon_prefs"
        const val EXTRA_OPEN_CONVERSATION_ID = "EXTRA_OPEN_CONVERSATION_ID"
        const val EXTRA_OPEN_CONVERSATION_SOURCE = "EXTRA_OPEN_CONVERSATION_SOURCE"

        /**
         * The counter starts at 3000, so its first value is 3001. It feeds both PendingIntent
         * request codes and notification IDs.
         */
        private val notificationCounter = AtomicInteger(3000)
    }
}
