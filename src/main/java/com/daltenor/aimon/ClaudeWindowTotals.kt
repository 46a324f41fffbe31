/*
 * Holds Gson-parsed totals for one labelled time window: message count, token count, estimated
 * cost and epoch bounds, with snake_case or camelCase keys accepted.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class ClaudeWindowTotals(
    @SerializedName("label")
    val label: String = "",

    @SerializedName("messages")
    val messages: Long = 0L,

    @SerializedName(value = "total_tokens", alternate = ["totalTokens"])
    val totalTokens: Long = 0L,

    @SerializedName(value = "est_cost_nano", alternate = ["estCostNano"])
    val estCostNano: Long = 0L,

    @SerializedName(value = "est_cost_usd", alternate = ["estCostUsd", "costUsd"])
    val rawEstCostUsd: Double? = null,

    @SerializedName(value = "from_epoch", alternate = ["fromEpoch"])
    val fromEpoch: Long = 0L,

    @SerializedName(value = "to_epoch", alternate = ["toEpoch"])
    val toEpoch: Long = 0L
) {
    /**
     * Prefers an explicit USD value and otherwise converts the nano-unit cost, so 2_500_000_000
     * with no USD field gives 2.5.
     */
    val estCostUsd: Double
        get() = rawEstCostUsd ?: (estCostNano / 1_000_000_000.0)
}
