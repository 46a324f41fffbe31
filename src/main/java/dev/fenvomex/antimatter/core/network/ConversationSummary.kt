/*
 * Holds one conversation's metadata as an immutable value, and every field has a default, so a
 * summary can be built from partial data.
 */
package dev.fenvomex.antimatter.core.network

/**
 * Step-index fields default to -1 when unset, and timestamp defaults to when this object is
 * constructed.
 */
data class ConversationSummary(
    val id: String = "",
    val title: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val source: String = "CLI",
    val workspace: String = "",
    val workspacePath: String = "",
    val model: String = "",
    val active: Boolean = false,
    val openInTerminal: Boolean = false,
    val terminalPts: String = "",
    val stepCount: Int = 0,
    val firstPrompt: String = "",
    val lastPrompt: String = "",
    val lastPromptStepIndex: Int = -1,
    val userPrompts: List<PromptEntry> = emptyList(),
    val matchedPrompt: String = "",
    val matchedStepIndex: Int = -1,
    val interactive: Boolean = true,
    val nonInteractiveReason: String = ""
)
