/*
 * Holds a mesh status snapshot that Gson builds from JSON. Most fields accept a snake_case key or
 * a camelCase alternate, and lastSeenEpoch accepts three names.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a missing key reads as offline, an N/A endpoint, zero counts
 * and empty channel text.
 */
data class MeshmonStatus(
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("endpoint") val endpoint: String = "N/A",
    @SerializedName("last_seen_epoch", alternate = ["lastSeen", "lastSeenEpoch"]) val lastSeenEpoch: Long = 0L,
    @SerializedName("active_nodes", alternate = ["activeNodes"]) val activeNodes: Int = 0,
    @SerializedName("total_nodes", alternate = ["totalNodes"]) val totalNodes: Int = 0,
    @SerializedName("battery_avg", alternate = ["batteryAvg"]) val batteryAvg: Int = 0,
    @SerializedName("channel_util", alternate = ["channelUtil"]) val channelUtil: Double = 0.0,
    @SerializedName("channel") val channel: String = "",
    @SerializedName("packet_rate", alternate = ["packetRate"]) val packetRate: String = ""
)
