/*
 * Holds an agent telemetry summary parsed from JSON by Gson, accepting snake_case or camelCase
 * keys. Every field has a default for missing keys, and the event total is worked out on read when
 * absent.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

data class AgentTelemetryOverview(
    @SerializedName("active_sessions", alternate = ["activeSessions"]) val activeSessions: Int = 0,
    @SerializedName("total_sessions", alternate = ["totalSessions"]) val totalSessions: Int = 0,
    @SerializedName("total_events", alternate = ["totalEvents"]) val rawTotalEvents: Int? = null,
    @SerializedName("total_turns", alternate = ["totalTurns"]) val totalTurns: Int = 0,
    @SerializedName("total_tool_calls", alternate = ["totalToolCalls"]) val totalToolCalls: Int = 0,
    @SerializedName("total_errors", alternate = ["totalErrors"]) val totalErrors: Int = 0,
    @SerializedName("error_rate_pct", alternate = ["errorRatePct"]) val errorRatePct: Double = 0.0,
    @SerializedName("avg_turn_latency_ms", alternate = ["avgTurnLatencyMs"]) val avgTurnLatencyMs: Double = 0.0,
    @SerializedName("db_size_bytes", alternate = ["dbSizeBytes"]) val dbSizeBytes: Long = 0L,
    @SerializedName("platforms", alternate = ["active_platforms", "activePlatforms"]) val platforms: List<String> = emptyList()
) {
    // Falls back to turns plus tool calls when the server sends no event total
    val totalEvents: Int get() = rawTotalEvents ?: (totalTurns + totalToolCalls)
}
