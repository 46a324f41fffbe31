/*
 * Holds Gson-parsed Cursor usage data: plan, fast-request counts, spend, billing cycle end, daily
 * and per-category spend, and an error message. Each field accepts several key spellings. Spend
 * may arrive in dollars or in cents, and derived getters reconcile the two. Other getters compute
 * the remaining requests and the ideal used fraction of the billing cycle.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToInt

data class CursorUsage(
    @SerializedName(value = "is_authenticated", alternate = ["isAuthenticated"])
    val isAuthenticated: Boolean = true,

    @SerializedName(value = "plan_tier", alternate = ["planName", "plan_name", "planTier"])
    val planTier: String = "Unknown",

    @SerializedName(value = "fast_requests_used", alternate = ["individualUsed", "individual_used", "fastRequestsUsed"])
    val fastRequestsUsed: Int = 0,

    @SerializedName(value = "fast_requests_limit", alternate = ["individualLimit", "individual_limit", "fastRequestsLimit"])
    val fastRequestsLimit: Int = 0,

    @SerializedName(value = "total_spend_usd", alternate = ["totalSpendUsd"])
    val rawTotalSpendUsd: Double? = null,

    @SerializedName(value = "totalSpendCents", alternate = ["total_spend_cents"])
    val rawTotalSpendCents: Int? = null,

    @SerializedName(value = "prev_cycle_spend_usd", alternate = ["prevCycleSpendUsd"])
    val prevCycleSpendUsd: Double = 0.0,

    @SerializedName(value = "cycle_reset_iso", alternate = ["billingCycleEnd", "billing_cycle_end", "cycleResetIso"])
    val cycleResetIso: String = "",

    @SerializedName(value = "on_demand_spend", alternate = ["onDemandSpend"])
    val onDemandSpendUsd: Double = 0.0,

    @SerializedName(value = "onDemandUsedCents", alternate = ["on_demand_used_cents"])
    val onDemandUsedCents: Int = 0,

    @SerializedName(value = "onDemandLimitCents", alternate = ["on_demand_limit_cents"])
    val onDemandLimitCents: Int = 0,

    @SerializedName(value = "daily_spend", alternate = ["dailySpend"])
    val dailySpend: List<DailySpend> = emptyList(),

    @SerializedName(value = "spend_by_category", alternate = ["spendByCategory"])
    val spendByCategory: List<CategorySpend> = emptyList(),

    @SerializedName(value = "error_message", alternate = ["errorMessage"])
    val errorMessage: String = ""
) {
    // Read-only aliases that expose the same stored values under the alternate key names.
    val planName: String get() = planTier
    val individualUsed: Int get() = fastRequestsUsed
    val individualLimit: Int get() = fastRequestsLimit
    val billingCycleEnd: String get() = cycleResetIso

    // Uses cents when present, otherwise rounds dollars times 100, so 12.34 USD gives 1234. If
    // neither field is present, the result is 0.
    val totalSpendCents: Int
        get() = rawTotalSpendCents ?: ((rawTotalSpendUsd ?: 0.0) * 100.0).roundToInt()

    // Does the reverse of totalSpendCents: dollars win, otherwise cents / 100, so 250 cents gives
    // 2.5.
    val totalSpendUsd: Double
        get() = rawTotalSpendUsd ?: ((rawTotalSpendCents ?: 0) / 100.0)

    // Clamped at zero, so 520 used of 500 reports 0 rather than -20.
    val fastRequestsRemaining: Int
        get() = (fastRequestsLimit - fastRequestsUsed).coerceAtLeast(0)

    fun computeIdealUsedFraction(nowEpochMs: Long = System.currentTimeMillis()): Float? {
        // A zero or negative limit means there is no quota to pace against, so the result is null.
        // Otherwise the call passes the reset string, 0L and the given time to
        // computeCycleIdealUsedFraction.
        if (fastRequestsLimit <= 0) return null
        return computeCycleIdealUsedFraction(cycleResetIso, 0L, nowEpochMs)
    }
}
