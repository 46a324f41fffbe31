/*
 * Holds one day of usage as read by Gson: message and token counts plus an estimated cost, which
 * may arrive in USD or in nano units.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class ClaudeDailyPoint(
    @SerializedName(value = "day_str", alternate = ["dayStr"]) val dayStr: String = "",
    @SerializedName(value = "day_ms", alternate = ["dayMs"]) val dayMs: Long = 0L,
    @SerializedName("messages") val messages: Long = 0L,
    @SerializedName("tokens") val tokens: Long = 0L,
    @SerializedName(value = "est_cost_nano", alternate = ["estCostNano"]) val estCostNano: Long = 0L,
    @SerializedName(value = "est_cost_usd", alternate = ["estCostUsd"]) val rawEstCostUsd: Double? = null
) {
    /**
     * The nullable USD field tells an absent value apart from zero. Without it, nano units are
     * divided by 1e9, so 2_500_000_000 becomes 2.5.
     */
    val estCostUsd get() = rawEstCostUsd ?: (estCostNano / 1_000_000_000.0)
}
