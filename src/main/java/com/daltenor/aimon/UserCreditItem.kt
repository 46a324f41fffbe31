/*
 * Gson-mapped record of one credit entry, readable from either snake_case or camelCase keys.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave an empty type and zero amounts, because every property has a default.
 */
data class UserCreditItem(
    @SerializedName(value = "credit_type", alternate = ["creditType"])
    val creditType: String = "",
    @SerializedName(value = "credit_amount", alternate = ["creditAmount"])
    val creditAmount: Int = 0,
    @SerializedName(value = "minimum_credit_amount_for_usage", alternate = ["minimumCreditAmountForUsage"])
    val minimumCreditAmountForUsage: Int = 0,
)
