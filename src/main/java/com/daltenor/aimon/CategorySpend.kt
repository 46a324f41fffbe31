/*
 * Holds one category's spend and its percentage as read by Gson, and the spend key may be
 * snake_case or camelCase.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class CategorySpend(
    @SerializedName("category") val category: String = "",
    @SerializedName(value = "spend_usd", alternate = ["spendUsd"]) val spendUsd: Double = 0.0,
    @SerializedName("percentage") val percentage: Double = 0.0
)
