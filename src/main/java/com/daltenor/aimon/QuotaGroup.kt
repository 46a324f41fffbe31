/*
 * Models a named group of quota buckets, read by Gson under several accepted key spellings, and
 * derives a group-level percentage and reset text, preferring values given directly on the group
 * over ones computed from its buckets.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class QuotaGroup(
    @SerializedName(value = "display_name", alternate = ["groupName", "group_name", "name"]) val displayName: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName(value = "buckets") val buckets: List<QuotaBucket> = emptyList(),
    @SerializedName(value = "remainingPct", alternate = ["remaining_pct"]) val rawRemainingPct: Double? = null,
    @SerializedName(value = "remaining_fraction", alternate = ["remainingFraction"]) val rawRemainingFraction: Double? = null,
    @SerializedName(value = "resetTime", alternate = ["reset_time", "reset_time_iso", "resetTimeIso"]) val rawResetTime: String? = null,
) {
    val groupName: String get() = displayName
    /**
     * The explicit percentage wins, then the fraction scaled by 100 (0.42 gives 42.0), then the
     * lowest bucket percentage, so the group reports its most depleted bucket; with none of these
     * it reports 0.0.
     */
    val remainingPct: Double get() = when {
        rawRemainingPct != null -> rawRemainingPct
        rawRemainingFraction != null -> rawRemainingFraction * 100.0
        buckets.isNotEmpty() -> buckets.minOf { it.remainingPct }
        else -> 0.0
    }
    /**
     * A blank or whitespace-only raw value counts as absent; otherwise the reset text comes from
     * the lowest-percentage bucket, and it is empty when there are no buckets.
     */
    val resetTime: String get() = rawResetTime?.takeIf { it.isNotBlank() }
        ?: buckets.minByOrNull { it.remainingPct }?.resetTimeDisplay
        ?: buckets.firstOrNull()?.resetTimeDisplay
        ?: ""
}
