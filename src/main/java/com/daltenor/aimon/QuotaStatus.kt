/*
 * Bundles the optional usage data for each service with two epoch timestamps into one Gson-mapped
 * snapshot; keys may be snake_case or camelCase, and any service missing from the JSON stays null.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class QuotaStatus(
    @SerializedName(value = "antigravity", alternate = ["ag"]) val antigravity: AntigravityQuota? = null,
    @SerializedName("cursor") val cursor: CursorUsage? = null,
    @SerializedName("claude") val claude: ClaudeUsage? = null,
    @SerializedName(value = "last_updated_epoch", alternate = ["lastUpdatedEpoch"]) val lastUpdatedEpoch: Long = 0,
    @SerializedName(value = "server_timestamp_ms", alternate = ["serverTimestampMs"]) val serverTimestampMs: Long = 0,
) {
    // Alias for antigravity
    val ag: AntigravityQuota? get() = antigravity
}
