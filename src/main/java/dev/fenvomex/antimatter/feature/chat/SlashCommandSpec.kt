package dev.fenvomex.antimatter.feature.chat

// ─── SlashCommandSpec ─────────────────────────────────────────────────────────
data class SlashCommandSpec(
    val command: String,
    val description: String,
    val executeImmediatelyOnTap: Boolean,
    val insertText: String = "$command ",
)
