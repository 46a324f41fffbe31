package dev.fenvomex.antimatter.core.network

/**
 * The bridge's wire format: one JSON object per WebSocket text frame, with a "type" field and the
 * camelCase property names below. Every field has a default, so Gson builds each message through
 * its no-argument constructor and a missing key keeps its default.
 */
enum class StepCase {
    USER_INPUT, TEXT, MARKDOWN_CHUNK, PLANNER_RESPONSE, TOOL_CALL, CHECKPOINT, TASK_BOUNDARY,
    INVOKE_SUBAGENT, SEND_MESSAGE, EPHEMERAL_MESSAGE, ASK_QUESTION, ELICITATION, ERROR_MESSAGE,
    // Any case name this client does not know.
    UNKNOWN
}

/** One step of a conversation. stepIndex is the server's order; a negative one is local only. */
data class TrajectoryStep(
    val stepIndex: Int = -1,
    val stepCase: StepCase = StepCase.UNKNOWN,
    val displayText: String = "",
    val value: String? = null,
    val thinking: String? = null,
    val tool: String? = null,
    val toolSummary: String? = null,
    val toolAction: String? = null,
    val command: String? = null,
    val filePath: String? = null,
    val text: String? = null,
    val isQuestionAnswered: Boolean = false,
    // ASK_QUESTION / ELICITATION: what the agent asks; each answer names its question's id.
    val questions: List<QuestionSpec> = emptyList(),
)

data class QuestionSpec(val id: String = "", val question: String = "", val options: List<String> = emptyList())

data class QuestionResponsePayload(val questionId: String = "", val answer: String = "")

data class PromptEntry(val text: String = "", val stepIndex: Int = -1)

/** A workspace entry, or an artifact of a conversation (then title and content may be given). */
data class FileNode(
    val path: String = "",
    val name: String = "",
    val isDirectory: Boolean = false,
    val size: Long = 0,
    val title: String? = null,
    val content: String? = null,
)

sealed class OutboundMessage(val type: String) {
    data class RequestHistory(val agentId: String? = null) : OutboundMessage("request_history")
    data class SearchHistory(val query: String, val agentId: String? = null) : OutboundMessage("search_history")
    data class SubscribeConversation(
        val conversationId: String,
        // The number of steps the client holds.
        val lastStepType: Int,
        val lastStepIndex: Int,
        val agentId: String,
    ) : OutboundMessage("subscribe_conversation")
    data class SendPrompt(
        // "new" starts a conversation.
        val conversationId: String,
        val text: String,
        val model: String,
        val agentId: String,
        val workspacePath: String? = null,
        val imageBase64: String? = null,
        val imageMimeType: String? = null,
    ) : OutboundMessage("send_prompt")
    data class CancelGeneration(val conversationId: String, val agentId: String? = null) : OutboundMessage("cancel")
    data class AcceptEdits(val conversationId: String, val agentId: String? = null) : OutboundMessage("accept_edits")
    data class RejectEdits(val conversationId: String, val agentId: String? = null) : OutboundMessage("reject_edits")
    data class AnswerQuestion(
        val conversationId: String,
        val stepIndex: Int,
        val responses: List<QuestionResponsePayload>,
        val agentId: String? = null,
    ) : OutboundMessage("answer_question")
    data class ListArtifacts(val conversationId: String, val agentId: String? = null) : OutboundMessage("list_artifacts")
    data class ReadArtifact(val conversationId: String, val path: String, val activeAgentId: String?) : OutboundMessage("read_artifact")
    data class LoadOlderSteps(
        val conversationId: String,
        val beforeStepIndex: Int,
        val limit: Int,
        val agentId: String? = null,
    ) : OutboundMessage("load_older_steps")
    class ListAgents : OutboundMessage("list_agents")
    data class ListDirectory(val path: String, val conversationId: String? = null) : OutboundMessage("list_directory")
    data class ReadFile(val path: String) : OutboundMessage("read_file")
    data class WriteFile(val path: String, val content: String) : OutboundMessage("write_file")
    data class ChangeWorkspace(val path: String) : OutboundMessage("change_workspace")
}

sealed class InboundMessage {
    data class AgentInfo(val id: String = "", val name: String = "", val online: Boolean = true)

    data class HistoryList(
        val conversations: List<ConversationSummary> = emptyList(),
        val isSearchResult: Boolean = false,
        val agentId: String? = null,
    ) : InboundMessage()

    /** Steps of a conversation: a replay, live additions or changes, or older steps. */
    data class Steps(
        val conversationId: String = "",
        val steps: List<TrajectoryStep> = emptyList(),
        val totalStepCount: Int = 0,
        val generating: Boolean? = null,
        val status: String = "",
        val summaryActive: Boolean = false,
    ) : InboundMessage()

    /** What the server knows of a conversation; sent on subscribe and when a prompt starts one. */
    data class SessionInfo(
        val conversationId: String = "",
        val title: String = "",
        val model: String = "",
        val currentModel: String = "",
        val source: String = "",
        val workspace: String = "",
        val workspacePath: String = "",
        val interactive: Boolean = true,
        val nonInteractiveReason: String = "",
        val activeFile: String? = null,
        val activeFileLanguage: String? = null,
        val cloudflareUrl: String? = null,
        val environment: String? = null,
        val allowedWorkspaces: List<String> = emptyList(),
    ) : InboundMessage()

    data class ArtifactsList(val conversationId: String = "", val artifacts: List<FileNode> = emptyList()) : InboundMessage()
    data class ArtifactContent(val conversationId: String = "", val path: String = "", val content: String = "") : InboundMessage()
    data class AgentsList(val agents: List<AgentInfo> = emptyList()) : InboundMessage()
    data class Error(val message: String = "", val conversationId: String? = null) : InboundMessage()
    data class DirectoryListing(
        val path: String = "",
        val entries: List<FileNode> = emptyList(),
        val workspace: String = "",
        val allowedWorkspaces: List<String> = emptyList(),
    ) : InboundMessage()
    data class FileContent(val path: String = "", val content: String = "", val language: String? = null) : InboundMessage()
    data class FileWritten(val path: String = "", val ok: Boolean = false, val error: String? = null) : InboundMessage()
    data class WorkspaceChanged(val path: String = "", val allowedWorkspaces: List<String> = emptyList()) : InboundMessage()

    companion object {
        /** The class each "type" of frame is read into. */
        val TYPES: Map<String, Class<out InboundMessage>> = mapOf(
            "history_list" to HistoryList::class.java,
            "steps" to Steps::class.java,
            "session_info" to SessionInfo::class.java,
            "artifacts_list" to ArtifactsList::class.java,
            "artifact_content" to ArtifactContent::class.java,
            "agents_list" to AgentsList::class.java,
            "error" to Error::class.java,
            "directory_listing" to DirectoryListing::class.java,
            "file_content" to FileContent::class.java,
            "file_written" to FileWritten::class.java,
            "workspace_changed" to WorkspaceChanged::class.java,
        )
    }
}
