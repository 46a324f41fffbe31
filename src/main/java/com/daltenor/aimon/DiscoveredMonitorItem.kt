/*
 * Describes one discovered monitor parsed by Gson from snake_case or camelCase keys. When the raw
 * fields are missing, it derives an online flag and a display endpoint from the host and
 * connection fields.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class DiscoveredMonitorItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName(value = "short_name", alternate = ["shortName"]) val shortName: String = "",
    @SerializedName(value = "subsystem", alternate = ["type"]) val subsystem: String = "",
    @SerializedName("host") val host: String = "",
    @SerializedName("port") val port: Int = 0,
    @SerializedName("path") val path: String = "/",
    @SerializedName("connected") val connected: Boolean = false,
    @SerializedName("reachable") val reachable: Boolean = false,
    @SerializedName("online") val rawOnline: Boolean? = null,
    @SerializedName(value = "is_self", alternate = ["isSelf"]) val isSelf: Boolean = false,
    @SerializedName(value = "last_seen_epoch", alternate = ["lastSeen", "lastSeenEpoch"]) val lastSeenEpoch: Long = 0L,
    @SerializedName("endpoint") val rawEndpoint: String? = null
) {
    /**
     * An explicit online value wins, even when it is false. Only when the key is absent do
     * connected or reachable decide.
     */
    val online: Boolean
        get() = rawOnline ?: (connected || reachable)

    val endpoint: String
        get() = when {
            !rawEndpoint.isNullOrBlank() -> rawEndpoint
            // For host "a", port 80 and no endpoint, this gives "a:80". A port of 0 or below drops
            // the port.
            host.isNotBlank() && port > 0 -> "$host:$port"
            host.isNotBlank() -> host
            else -> "N/A"
        }
}
