/*
 * Describes one model's remaining capacity as parsed by Gson, with computed properties that derive
 * a display name, a percentage and reset text.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToInt

data class ModelCapacity(
    @SerializedName("model_id", alternate = ["modelId", "id"]) val modelId: String = "",
    @SerializedName("model_name", alternate = ["modelName", "name"]) val modelName: String = "",
    @SerializedName("remaining_fraction", alternate = ["remainingFraction"]) val remainingFraction: Double = 0.0,
    @SerializedName("remainingPct", alternate = ["remaining_pct"]) val rawRemainingPct: Double? = null,
    @SerializedName("reset_time_iso", alternate = ["resetTimeIso", "resetTime", "reset_time"]) val resetTimeIso: String = "",
    @SerializedName("reset_time_remaining_seconds", alternate = ["resetTimeRemainingSeconds"]) val resetTimeRemainingSeconds: Long = 0L
) {
    /**
     * Falls back to the id when the name is empty or only whitespace.
     */
    val name: String get() = if (modelName.isNotBlank()) modelName else modelId
    
    /**
     * An explicit percentage wins, and a null one means the key was absent. Otherwise the fraction
     * is scaled, so 0.375 gives 37.5.
     */
    val remainingPct: Double get() = rawRemainingPct ?: (remainingFraction * 100.0)

    /**
     * roundToInt breaks ties upward, so 37.5 becomes 38.
     */
    val percentRemaining: Int get() = remainingPct.roundToInt()

    /**
     * Passes both the seconds count and the ISO text to formatDurationSeconds on every access.
     */
    val resetTime: String get() = formatDurationSeconds(resetTimeRemainingSeconds, resetTimeIso)
}
