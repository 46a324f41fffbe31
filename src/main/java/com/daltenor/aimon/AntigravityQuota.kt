/*
 * Holds one quota snapshot that Gson reads from JSON. Each field accepts snake_case or camelCase
 * keys through SerializedName alternates, and each declares a default value. The derived getters
 * reduce the raw fields to two summary figures: a total of remaining credits, taken from whichever
 * source has data, and a remaining percentage.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

// ── Antigravity ──────────────────────────────────────────────────────────────

data class AntigravityQuota(
    @SerializedName(value = "is_running", alternate = ["isRunning"]) val isRunning: Boolean = true,
    @SerializedName(value = "plan_tier", alternate = ["tierName", "tier_name", "planTier"]) val planTier: String = "Unknown",
    @SerializedName(value = "available_prompt_credits", alternate = ["availablePromptCredits"]) val availablePromptCredits: Int = 0,
    @SerializedName(value = "available_flow_credits", alternate = ["availableFlowCredits"]) val availableFlowCredits: Int = 0,
    @SerializedName(value = "monthly_flow_credits", alternate = ["monthlyFlowCredits", "flowCreditsLimit", "flow_credits_limit"]) val monthlyFlowCredits: Int = 0,
    @SerializedName(value = "monthly_prompt_credits", alternate = ["monthlyPromptCredits", "promptCreditsLimit", "prompt_credits_limit"]) val monthlyPromptCredits: Int = 0,
    @SerializedName(value = "promptCreditsUsed", alternate = ["prompt_credits_used"]) val promptCreditsUsed: Int = 0,
    @SerializedName(value = "flowCreditsUsed", alternate = ["flow_credits_used"]) val flowCreditsUsed: Int = 0,
    @SerializedName(value = "user_email", alternate = ["userName", "user_name", "userEmail"]) val userEmail: String = "",
    @SerializedName(value = "available_credits", alternate = ["availableCredits"]) val availableCredits: List<UserCreditItem> = emptyList(),
    @SerializedName(value = "quota_groups", alternate = ["quotaGroups"]) val quotaGroups: List<QuotaGroup> = emptyList(),
    @SerializedName("models") val models: List<ModelCapacity> = emptyList(),
    @SerializedName(value = "error_message", alternate = ["errorMessage"]) val errorMessage: String = ""
) {
    // These aliases expose the tier and the email under names that the JSON also accepts as keys.
    val tierName get() = planTier
    val userName get() = userEmail

    val promptCreditsLimit get() = monthlyPromptCredits
    val flowCreditsLimit get() = monthlyFlowCredits

    // The first source with data wins, and summed credit items win even if they total zero. For
    // example, with no items and both available counts at 0, limits of 500 and 100 with 200 and
    // 150 used give 300 + 0 = 300.
    val totalCreditsRemaining get() = if (availableCredits.isNotEmpty()) {
        availableCredits.sumOf { it.creditAmount }
    } else if (availablePromptCredits > 0 || availableFlowCredits > 0) {
        availablePromptCredits + availableFlowCredits
    } else {
        // Calculate remaining from limits and usage if available credits is 0 but we have tier limits
        val livePrompt = maxOf(0, monthlyPromptCredits - promptCreditsUsed)
        val liveFlow = maxOf(0, monthlyFlowCredits - flowCreditsUsed)
        if (monthlyPromptCredits > 0 || monthlyFlowCredits > 0) {
            livePrompt + liveFlow
        } else {
            0
        }
    }

    // A stopped process reports 0.0. Otherwise the first quota group decides the value, or else
    // the lowest model value does, so models at 80 and 35 give 35.
    val averageRemainingPct: Double get() {
        if (!isRunning) return 0.0
        return when {
            quotaGroups.isNotEmpty() -> quotaGroups.first().remainingPct
            models.isNotEmpty() -> models.minOf { it.remainingPct }
            else -> 0.0
        }
    }
}
