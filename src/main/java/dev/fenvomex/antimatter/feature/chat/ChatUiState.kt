/*
 * Holds, as one immutable value, everything the chat screen shows: bridge connection and
 * generation status, the conversation's trajectory steps, model, provider and workspace choices,
 * history with its search and workspace filter, open sheets and dialogs, in-chat search matches,
 * scroll restore position, artifacts, agents and an attached image. Every field has a default, so
 * a fresh instance describes a disconnected, idle chat with no steps or history.
 */
package dev.fenvomex.antimatter.feature.chat

import android.net.Uri
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.FileNode
import dev.fenvomex.antimatter.core.network.InboundMessage
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/**
 * All fields are val, so any change means a new instance, for example from copy(), which keeps
 * every field it does not name. Equality is field by field, so two copies with the same values
 * count as equal. searchResults is nullable while the other lists default to empty, so null can be
 * told apart from a search that found nothing. conversationId defaults to the string "new" rather
 * than null.
 */
data class ChatUiState(
    val connectionState: BridgeWebSocket.ConnectionState = BridgeWebSocket.ConnectionState.DISCONNECTED,
    val isGenerating: Boolean = false,
    val steps: List<TrajectoryStep> = emptyList(),
    val conversationId: String? = "new",
    val expectedStepCount: Int = 0,
    val activeFile: String? = null,
    val activeFileLanguage: String? = null,
    val cloudflareUrl: String? = null,
    val environment: String? = null,
    val currentModel: String = "gemini-4-argon-medium",
    val selectedModel: String = "default",
    val conversationModel: String = "",
    val activeProvider: String = "antigravity",
    val activeSessionSource: String = "",
    val activeWorkspace: String = "",
    val activeWorkspacePath: String = "",
    val isSessionInteractive: Boolean = true,
    val nonInteractiveReason: String = "", // Reason why user can't interact (if applicable)
    val error: String? = null,
    val history: List<ConversationSummary> = emptyList(),
    val filteredHistory: List<ConversationSummary> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<ConversationSummary>? = null,
    val selectedWorkspaceFilter: String = "ALL",
    val availableWorkspaces: List<String> = emptyList(),
    val showConversationPickerSheet: Boolean = false,
    val showPromptsSheet: Boolean = false,
    val showModelPickerDialog: Boolean = false,
    val showProviderPickerDialog: Boolean = false,
    val showOlderSessions: Boolean = false,
    val pendingOpenSettingsTab: Boolean = false,
    val isInChatSearchActive: Boolean = false,
    val inChatSearchQuery: String = "",
    val inChatMatches: List<Int> = emptyList(),
    val inChatCurrentMatchIdx: Int = 0,
    val focusedOriginalStepIndex: Int? = null,
    val pendingFocusStepIndex: Int? = null,
    val initialScrollIndex: Int = 0,
    val initialScrollOffset: Int = 0,
    val artifacts: List<FileNode> = emptyList(),
    val activeArtifactContent: String? = null,
    val activeAgentId: String? = null,
    val availableAgents: List<InboundMessage.AgentInfo> = emptyList(),
    val allowedWorkspaces: List<String> = emptyList(),
    val selectedImageUri: Uri? = null
)
