/*
 * Holds one model's usage counts as read by Gson from either snake_case or camelCase keys, and
 * derives a dollar cost and a token total from them. Every field has a default, so a missing key
 * leaves zero, empty or null.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class ClaudeModelUsage(
    @SerializedName("model") val model: String = "",
    @SerializedName("messages") val messages: Long = 0,
    @SerializedName("input_tokens", alternate = ["inputTokens"]) val inputTokens: Long = 0,
    @SerializedName("output_tokens", alternate = ["outputTokens"]) val outputTokens: Long = 0,
    @SerializedName("cache_read_tokens", alternate = ["cacheReadTokens"]) val cacheReadTokens: Long = 0,
    @SerializedName("cache_write_5m_tokens", alternate = ["cacheWrite5mTokens"]) val cacheWrite5mTokens: Long = 0,
    @SerializedName("cache_write_1h_tokens", alternate = ["cacheWrite1hTokens"]) val cacheWrite1hTokens: Long = 0,
    @SerializedName("est_cost_nano", alternate = ["estCostNano"]) val estCostNano: Long = 0,
    @SerializedName("est_cost_usd", alternate = ["estCostUsd"]) val rawEstCostUsd: Double? = null
) {
    /**
     * A reported dollar value always wins; only when it is absent is the nano count divided by one
     * billion, so 2_500_000_000 gives 2.5.
     */
    val estCostUsd: Double
        get() = rawEstCostUsd ?: (estCostNano.toDouble() / 1_000_000_000.0)

    /**
     * Adds all five token counts, with no overflow check; messages is not part of the total.
     */
    val totalTokens: Long
        get() = inputTokens + outputTokens + cacheReadTokens + cacheWrite5mTokens + cacheWrite1hTokens
}
