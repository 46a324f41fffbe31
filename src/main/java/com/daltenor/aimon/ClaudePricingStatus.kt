/*
 * Carries the pricing status nested under ClaudeUsage.pricing, read by Gson from either snake_case
 * or camelCase keys, with empty, zero or false defaults when a key is absent.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class ClaudePricingStatus(
    @SerializedName("source_url", alternate = ["sourceUrl"]) val sourceUrl: String = "",
    @SerializedName("fetched_at_epoch", alternate = ["fetchedAtEpoch"]) val fetchedAtEpoch: Long = 0,
    @SerializedName("stale") val stale: Boolean = false,
    @SerializedName("models_loaded", alternate = ["modelsLoaded"]) val modelsLoaded: Int = 0,
    @SerializedName("quarantined_count", alternate = ["quarantinedCount"]) val quarantinedCount: Int = 0,
    @SerializedName("error") val error: String = ""
)
