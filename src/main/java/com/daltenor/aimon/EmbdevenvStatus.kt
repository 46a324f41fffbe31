/*
 * Holds a status snapshot with a target name, MCU power, voltage and current, parsed by Gson.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * Unlike DiscoveredMonitorItem, online and endpoint have no fallback, so missing keys give false
 * and "N/A".
 */
data class EmbdevenvStatus(
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("endpoint") val endpoint: String = "N/A",
    @SerializedName(value = "last_seen_epoch", alternate = ["lastSeen", "lastSeenEpoch"]) val lastSeenEpoch: Long = 0L,
    @SerializedName("target") val target: String = "",
    @SerializedName(value = "mcu_power", alternate = ["mcuPower"]) val mcuPower: Boolean = false,
    @SerializedName(value = "voltage_mv", alternate = ["voltageMv"]) val voltageMv: Int = 0,
    @SerializedName(value = "current_ma", alternate = ["currentMa"]) val currentMa: Int = 0
)
