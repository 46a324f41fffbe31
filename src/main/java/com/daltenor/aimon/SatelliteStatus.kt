/*
 * Gson-mapped snapshot that groups four per-subsystem status objects, a list of discovered
 * monitors and a telemetry overview, each read from its own JSON key.
 */
package com.daltenor.aimon

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so an instance needs no arguments, and parts missing from the JSON
 * fall back to empty values.
 */
data class SatelliteStatus(
    @SerializedName("meshmon")
    val meshmon: MeshmonStatus = MeshmonStatus(),
    @SerializedName("netmon")
    val netmon: NetmonStatus = NetmonStatus(),
    @SerializedName("embdevenv")
    val embdevenv: EmbdevenvStatus = EmbdevenvStatus(),
    @SerializedName("abc80")
    val abc80: Abc80Status = Abc80Status(),
    @SerializedName("monitors")
    val monitors: List<DiscoveredMonitorItem> = emptyList(),
    @SerializedName("overview")
    val overview: AgentTelemetryOverview = AgentTelemetryOverview(),
)
