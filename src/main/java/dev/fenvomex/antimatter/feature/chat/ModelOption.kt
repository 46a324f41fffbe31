package dev.fenvomex.antimatter.feature.chat

// ─── Data models ─────────────────────────────────────────────────────────────
data class ModelOption(
    val id: String,
    val label: String,
    val subtitle: String
)
