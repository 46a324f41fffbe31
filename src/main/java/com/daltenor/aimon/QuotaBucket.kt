package com.daltenor.aimon

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Every field has a default and accepts both snake_case and camelCase keys, so payloads using
 * either naming style map onto the same bucket.
 */
data class QuotaBucket(
    @SerializedName(value = "bucket_id", alternate = ["bucketId"]) val bucketId: String = "",
    @SerializedName(value = "display_name", alternate = ["displayName", "name"]) val displayName: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName(value = "remaining_fraction", alternate = ["remainingFraction"]) val remainingFraction: Double = 0.0,
    @SerializedName(value = "remainingPct", alternate = ["remaining_pct"]) val rawRemainingPct: Double? = null,
    @SerializedName(value = "reset_time_iso", alternate = ["resetTimeIso", "resetTime", "reset_time"]) val resetTimeIso: String = "",
    @SerializedName(value = "reset_time_remaining_seconds", alternate = ["resetTimeRemainingSeconds"]) val resetTimeRemainingSeconds: Long = 0L,
    @SerializedName("window") val window: String = "weekly",
) {
    /** Remaining percentage 0–100. */
    val remainingPct: Double get() = rawRemainingPct ?: (remainingFraction * 100.0)
    /**
     * roundToInt rounds halves up, so 12.5 percent shows as 13.
     */
    val percentRemaining: Int get() = remainingPct.roundToInt()
    /**
     * Window badge label derived from the bucket's `window` field.
     * Falls back to the display name, or "Limit" when that is blank.
     */
    val windowBadge: String get() = when (window.lowercase()) {
        "five_hour", "5h" -> "5-Hour"
        "weekly" -> "Weekly"
        else -> displayName.ifBlank { "Limit" }
    }

    val resetTimeDisplay: String get() = formatDurationSeconds(resetTimeRemainingSeconds, resetTimeIso)

    /** Quota window length in seconds, inferred from the window, bucket id and display name. */
    val windowDurationSeconds: Long get() {
        val win = window.lowercase()
        val bid = bucketId.lowercase()
        val name = displayName.lowercase()
        // A match in any one of window, bucket id or display name marks a five-hour bucket (18000
        // s). Everything else is treated as weekly (604800 s).
        if (win == "5h" || win == "five_hour" || bid.contains("5h") || name.contains("five hour") || name.contains("5-hour")) {
            return 5 * 3_600L
        }
        return 7 * 24 * 3_600L
    }

    /**
     * Computes the ideal remaining fraction from this bucket's window duration and
     * time-to-reset. Under idealised linear passage of time, remaining quota should scale directly
     * with time-until-reset. Returns null when the reset time is unknown, past, or beyond the window.
     */
    fun computeIdealRemainingFraction(nowEpochMs: Long = System.currentTimeMillis()): Float? {
        val winSec = windowDurationSeconds.takeIf { it > 0L } ?: return null
        val remSec = when {
            // A positive seconds count wins over the ISO string, and zero counts as absent.
            resetTimeRemainingSeconds > 0L -> resetTimeRemainingSeconds.toDouble()
            resetTimeIso.isNotBlank() -> {
                try {
                    val trimmed = resetTimeIso.trim()
                    // A value with 'T' must carry an offset such as Z. A bare date is taken as UTC
                    // midnight.
                    val endMs = if (trimmed.contains('T')) {
                        java.time.Instant.parse(trimmed).toEpochMilli()
                    } else {
                        java.time.LocalDate.parse(trimmed)
                            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
                    }
                    val remainingMs = endMs - nowEpochMs
                    (remainingMs / 1000.0)
                } catch (e: Exception) {
                    // An unparsable value becomes zero, which makes the result null.
                    0.0
                }
            }
            else -> 0.0
        }
        // Allows 5 percent slack over the window; for weekly that is 635040 s.
        if (remSec <= 0.0 || remSec > winSec * 1.05) return null
        // For example, 9000 s left in a five-hour window gives 0.5.
        return (remSec / winSec).coerceIn(0.0, 1.0).toFloat()
    }
}
