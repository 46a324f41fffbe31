/*
 * Parses the top-level usage payload, where each headline figure may be reported directly or left
 * out. The nullable raw fields keep that difference, so a reported zero is kept, while the getters
 * below derive a missing value from the accounts list.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class ClaudeUsage(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("pricing") val pricing: ClaudePricingStatus? = null,
    @SerializedName("fiveHourUtilization", alternate = ["five_hour_utilization"]) val rawFiveHourUtilization: Double? = null,
    @SerializedName("sevenDayUtilization", alternate = ["seven_day_utilization"]) val rawSevenDayUtilization: Double? = null,
    @SerializedName("extraUsageUsed", alternate = ["extra_usage_used"]) val extraUsageUsed: Double = 0.0,
    @SerializedName("extraUsageLimit", alternate = ["extra_usage_limit"]) val extraUsageLimit: Double = 0.0,
    @SerializedName("estimatedCostUsd", alternate = ["estimated_cost_usd", "est_cost_usd"]) val rawEstimatedCostUsd: Double? = null,
    @SerializedName("totalTokens", alternate = ["total_tokens"]) val rawTotalTokens: Long? = null,
    @SerializedName("accounts") val accounts: List<ClaudeAccount> = emptyList()
) {
    // 頂層欄位缺少時改用帳號資料
    val fiveHourUtilization: Double
        get() = rawFiveHourUtilization ?: accounts.firstOrNull()?.fiveHourUtilization ?: 0.0
    /**
     * As with the five-hour value, only the first account is consulted; an empty list gives 0.0.
     */
    val sevenDayUtilization: Double
        get() = rawSevenDayUtilization ?: accounts.firstOrNull()?.sevenDayUtilization ?: 0.0
    /**
     * Without a reported cost, windowCostUsd is summed over every account, so 1.25 and 0.75 give
     * 2.0, and no accounts give 0.0.
     */
    val estimatedCostUsd: Double
        get() = rawEstimatedCostUsd ?: accounts.sumOf { it.windowCostUsd }
    /**
     * Without a reported total, the account totals are summed.
     */
    val totalTokens: Long
        get() = rawTotalTokens ?: accounts.sumOf { it.totalTokens }
}
