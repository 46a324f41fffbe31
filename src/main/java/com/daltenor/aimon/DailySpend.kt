/*
 * Holds one day of spending in US dollars. Gson reads it from snake_case or camelCase keys.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * cumulativeUsd is stored as received and is not computed from spendUsd here.
 */
data class DailySpend(
    @SerializedName(value = "day_str", alternate = ["dayStr"]) val dayStr: String = "",
    @SerializedName(value = "day_ms", alternate = ["dayMs"]) val dayMs: Long = 0L,
    @SerializedName(value = "spend_usd", alternate = ["spendUsd"]) val spendUsd: Double = 0.0,
    @SerializedName(value = "cumulative_usd", alternate = ["cumulativeUsd"]) val cumulativeUsd: Double = 0.0
)
