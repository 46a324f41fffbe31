package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Gson can create this with missing fields left at these values.
 * Both snake_case and camelCase keys are accepted.
 */
data class ClaudeAccount(
    @SerializedName(value = "name", alternate = ["email"])
    val name: String = "",

    @SerializedName(value = "tier", alternate = ["planTier", "plan_tier"])
    val planTier: String = "",

    @SerializedName(value = "raw_subscription_type", alternate = ["rawSubscriptionType"])
    val rawSubscriptionType: String = "",

    @SerializedName(value = "raw_rate_limit_tier", alternate = ["rawRateLimitTier"])
    val rawRateLimitTier: String = "",

    @SerializedName(value = "has_data", alternate = ["hasData"])
    val hasData: Boolean = true,

    @SerializedName(value = "error_message", alternate = ["errorMessage"])
    val errorMessage: String = "",

    @SerializedName("warning")
    val warning: String = "",

    @SerializedName(value = "window_days", alternate = ["windowDays"])
    val windowDays: Int = 30,

    // Server-reported utilization; when present it takes precedence over
    // values derived from cost and the spend limit.
    @SerializedName(value = "fiveHourUtilization", alternate = ["five_hour_utilization"])
    val rawFiveHourUtilization: Double? = null,

    @SerializedName(value = "sevenDayUtilization", alternate = ["seven_day_utilization"])
    val rawSevenDayUtilization: Double? = null,

    // Server-computed cost roll-ups.
    @SerializedName(value = "cost5h", alternate = ["cost_5h"])
    val rawCost5h: Double? = null,

    @SerializedName(value = "cost7d", alternate = ["cost_7d"])
    val rawCost7d: Double? = null,

    // 5h rolling window.
    @SerializedName(value = "last_5h", alternate = ["last5h"])
    val last5h: ClaudeWindowTotals? = null,

    // 7-day rolling window.
    @SerializedName(value = "last_7d", alternate = ["last7d"])
    val last7d: ClaudeWindowTotals? = null,

    // Rolling [windowDays] window total.
    @SerializedName("window")
    val window: ClaudeWindowTotals? = null,

    @SerializedName("today")
    val today: ClaudeWindowTotals? = null,

    // User-configured billing cycle. `cycleConfigured` is false when no
    // reset anchor has been set yet.
    @SerializedName(value = "cycle_configured", alternate = ["cycleConfigured"])
    val cycleConfigured: Boolean = false,
    @SerializedName("cycle")
    val cycle: ClaudeWindowTotals? = null,

    // User-configured spend limit and the server-computed percent of it.
    @SerializedName(value = "spend_limit_usd", alternate = ["spendLimitUsd"])
    val spendLimitUsd: Double = 0.0,
    @SerializedName(value = "est_pct_of_limit", alternate = ["estPctOfLimit"])
    val estPctOfLimit: Double = 0.0,
    @SerializedName(value = "cycle_reset_iso", alternate = ["cycleResetIso"])
    val cycleResetIso: String = "",

    // Per-model breakdown.
    @SerializedName("models")
    val models: List<ClaudeModelUsage> = emptyList(),

    // Daily cost series.
    @SerializedName("daily")
    val daily: List<ClaudeDailyPoint> = emptyList(),

    // Models that were observed but could not be priced.
    @SerializedName(value = "unpriced_models", alternate = ["unpricedModels"])
    val unpricedModels: List<String> = emptyList(),
) {
    /** Alias for [name]. */
    val email: String get() = name

    // Tier matching ignores case. A blank or "unknown" tier shows the raw subscription type
    // verbatim, and other unlisted tiers show as sent.
    val displayTierName: String
        get() = when (planTier.lowercase()) {
            "enterprise" -> "Enterprise"
            "unknown", "" -> if (rawSubscriptionType.isNotBlank()) rawSubscriptionType else "Unknown tier"
            "personal" -> "Personal"
            else -> planTier
        }

    // ── Cost roll-ups — fall back through the property chain ──────
    val cost5h: Double
        get() = rawCost5h ?: last5h?.estCostUsd ?: 0.0
    // Also the last fallback for windowCostUsd when neither window nor cycle is present.
    val cost7d: Double
        get() = rawCost7d ?: last7d?.estCostUsd ?: 0.0
    /** "This cycle" cost; 0 when no cycle is present. */
    val cycleCostUsd: Double get() = cycle?.estCostUsd ?: 0.0

    /**
     * "This period" cost: the rolling [windowDays] window when present,
     * else the cycle, else last 7d.
     */
    val windowCostUsd: Double
        get() = (window ?: cycle)?.estCostUsd ?: cost7d
    // No fallback to the 5h window; an absent today reads as 0.
    val todayCostUsd: Double get() = today?.estCostUsd ?: 0.0

    /** Token count of the rolling window, else last 7d, else last 5h. */
    val totalTokens: Long
        get() = (window ?: last7d ?: last5h)?.totalTokens ?: 0L

    // ── Utilization: server value, else derived from cost and limit ──
    val fiveHourUtilization: Double
        get() = rawFiveHourUtilization
            ?: run {
                // Compared against the whole spend limit, e.g. 50 of a 200 limit gives 25.0, and
                // 300 of 200 is capped at 100.0.
                if (spendLimitUsd > 0 && cost5h > 0) (cost5h / spendLimitUsd * 100.0).coerceIn(0.0, 100.0) else 0.0
            }
    // Unlike the 5h value, this falls back to estPctOfLimit when there is no limit or no 7d cost.
    val sevenDayUtilization: Double
        get() = rawSevenDayUtilization
            ?: run {
                // E.g. 30 of a 120 limit gives 25.0, and with a limit of 0 an estPctOfLimit of 140
                // reads as 100.0.
                if (spendLimitUsd > 0 && cost7d > 0) (cost7d / spendLimitUsd * 100.0).coerceIn(0.0, 100.0)
                else if (estPctOfLimit > 0) estPctOfLimit.coerceIn(0.0, 100.0)
                else 0.0
            }

    /**
     * Ideal used fraction for the dashboard's pace marker, based on the
     * cycle reset date. Null when no spend limit is configured.
     */
    fun computeIdealUsedFraction(nowEpochMs: Long = System.currentTimeMillis()): Float? {
        // No pace marker without a limit, even if a reset date is set.
        if (spendLimitUsd <= 0) return null
        // A missing cycle passes 0 as the start epoch.
        return computeCycleIdealUsedFraction(
            cycleResetIso,
            cycle?.fromEpoch ?: 0L,
            nowEpochMs,
        )
    }

    /** Label for the estimated value card, depending on the plan tier. */
    val valueLabel: String
        get() = when (planTier.lowercase()) {
            "enterprise" -> "Est. cost"
            "personal" -> "Est. API-equivalent value"
            else -> "Est. value"
        }
}
