/*
 * Holds one status record parsed by Gson, with each field falling back to its default when the
 * JSON omits it.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class Abc80Status(
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("endpoint") val endpoint: String = "N/A",
    @SerializedName("last_seen_epoch", alternate = ["lastSeen", "lastSeenEpoch"]) val lastSeenEpoch: Long = 0L,
    @SerializedName("status", alternate = ["display", "statusText"]) val statusText: String = ""
)
