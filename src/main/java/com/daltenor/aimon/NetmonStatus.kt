/*
 * Holds a network monitor snapshot deserialized by Gson. Most fields take a snake_case key or a
 * camelCase alternate, and lastSeenEpoch accepts two alternates.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * Through the defaults, a missing key reads as offline, an N/A endpoint, zero rates and counts,
 * and an empty lanRate.
 */
data class NetmonStatus(
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("endpoint") val endpoint: String = "N/A",
    @SerializedName("last_seen_epoch", alternate = ["lastSeen", "lastSeenEpoch"]) val lastSeenEpoch: Long = 0L,
    @SerializedName("wan_down_mbps", alternate = ["wanDownMbps"]) val wanDownMbps: Double = 0.0,
    @SerializedName("wan_up_mbps", alternate = ["wanUpMbps"]) val wanUpMbps: Double = 0.0,
    @SerializedName("active_sessions", alternate = ["activeSessions"]) val activeSessions: Int = 0,
    @SerializedName("blocked_ips", alternate = ["blockedIps"]) val blockedIps: Int = 0,
    @SerializedName("lan_rate", alternate = ["lanRate"]) val lanRate: String = ""
)
