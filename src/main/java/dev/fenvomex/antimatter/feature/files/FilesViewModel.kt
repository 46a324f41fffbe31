package dev.fenvomex.antimatter.feature.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.InboundMessage
import dev.fenvomex.antimatter.core.network.OutboundMessage
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The workspace browser and editor over the shared bridge socket. Every request is remembered
 * until its answer comes; answers nobody here asked for (the chat shares the socket) are ignored,
 * and so is an error while nothing is outstanding or one that names another conversation than
 * the listing out (the bridge names the request's conversation in its error).
 */
@HiltViewModel
class FilesViewModel @Inject constructor(
    private val webSocket: BridgeWebSocket
) : ViewModel() {

    private val _uiState = MutableStateFlow(FilesUiState())
    val uiState: StateFlow<FilesUiState> = _uiState.asStateFlow()

    private var endpoint: Pair<String, String>? = null
    // What the tree was last synced for: conversation id and working directory.
    private var syncedFor: Pair<String?, String>? = null
    // The directory the tree is to show: that working directory, or the workspace switched to since.
    private var rootTarget: String? = null

    // Outstanding requests: the root listing ("" = the current workspace), folders being listed,
    // the file being read, the file being written (and its text), the workspace being switched to.
    private var rootRequest: String? = null
    private var rootRequestCid: String? = null
    private val dirRequests = mutableSetOf<String>()
    private var readRequest: String? = null
    private var writeRequest: Pair<String, String>? = null
    private var workspaceRequest: String? = null

    init {
        viewModelScope.launch { webSocket.messages.collect { handleMessage(it) } }
        // A tree asked for while the socket was down, or dropped with it, is listed again once
        // the socket is back.
        viewModelScope.launch {
            webSocket.connectionState.collect { state ->
                val target = rootTarget
                if (state == BridgeWebSocket.ConnectionState.CONNECTED && target != null) {
                    listRoot(target, syncedFor?.first)
                }
            }
        }
    }

    /** Another gateway shows another tree: the old one is dropped. */
    fun configureEndpoint(url: String, token: String) {
        val previous = endpoint
        endpoint = url to token
        if (previous != null && previous != endpoint) {
            clearRequests()
            syncedFor = null
            rootTarget = null
            _uiState.value = FilesUiState()
        }
    }

    /**
     * Lists the working directory of the selected conversation ("" = the server's current
     * workspace). Nothing is sent again for the same conversation and directory unless
     * [forceRefresh], which lists the tree anew (the workspace switched to, if any).
     */
    fun syncWithSelectedSession(conversationId: String?, workingDir: String, forceRefresh: Boolean = false) {
        val target = conversationId to workingDir
        if (target != syncedFor) {
            syncedFor = target
            rootTarget = workingDir
        } else if (!forceRefresh) {
            return
        }
        listRoot(rootTarget ?: workingDir, conversationId)
    }

    /** Opens a folder (listing it afresh) or closes it again. */
    fun expandDirectory(dirPath: String) {
        if (dirPath in _uiState.value.expandedDirs) {
            _uiState.update { it.copy(expandedDirs = it.expandedDirs - dirPath) }
            return
        }
        _uiState.update { it.copy(expandedDirs = it.expandedDirs + dirPath, error = null, notice = null) }
        if (send(OutboundMessage.ListDirectory(dirPath))) dirRequests += dirPath
    }

    fun openFile(path: String) {
        if (!send(OutboundMessage.ReadFile(path))) return
        readRequest = path
        _uiState.update {
            it.copy(viewedFilePath = path, viewedFileContent = null, viewedFileLanguage = null, isLoading = true, notice = null, error = null)
        }
    }

    fun closeFile() {
        readRequest = null
        writeRequest = null
        _uiState.update {
            it.copy(viewedFilePath = null, viewedFileContent = null, viewedFileLanguage = null, isLoading = false, isSaving = false, notice = null, error = null)
        }
    }

    fun writeFile(path: String, content: String) {
        if (!send(OutboundMessage.WriteFile(path, content))) return
        writeRequest = path to content
        _uiState.update { it.copy(isSaving = true, notice = null, error = null) }
    }

    /** Switches the server's workspace; the new one is listed once the server confirms. */
    fun changeWorkspace(path: String) {
        if (!send(OutboundMessage.ChangeWorkspace(path))) return
        workspaceRequest = path
        _uiState.update { it.copy(isLoading = true, notice = null, error = null) }
    }

    private fun listRoot(path: String, conversationId: String?) {
        // "new" is the chat's not-yet-started conversation, which the server does not know.
        val cid = conversationId?.takeIf { it.isNotBlank() && it != "new" }
        if (!send(OutboundMessage.ListDirectory(path, cid))) return
        rootRequest = path
        rootRequestCid = cid
        _uiState.update { it.copy(isLoading = true, notice = null, error = null) }
    }

    /** Sends one request; when the socket is down, says so and returns false. */
    private fun send(message: OutboundMessage): Boolean {
        val sent = webSocket.sendMessage(message)
        if (!sent) _uiState.update { it.copy(error = "Not connected to the bridge") }
        return sent
    }

    private fun clearRequests() {
        rootRequest = null
        dirRequests.clear()
        readRequest = null
        writeRequest = null
        workspaceRequest = null
    }

    private fun handleMessage(message: InboundMessage) {
        when (message) {
            is InboundMessage.DirectoryListing -> {
                val root = rootRequest
                if (root != null && (message.path == root || (root.isEmpty() && message.path == message.workspace))) {
                    rootRequest = null
                    // A new root starts a fresh tree, all folders closed.
                    _uiState.update {
                        it.copy(
                            rootPath = message.path,
                            entries = message.entries,
                            children = emptyMap(),
                            expandedDirs = emptySet(),
                            workspace = message.workspace.ifEmpty { it.workspace },
                            allowedWorkspaces = message.allowedWorkspaces.ifEmpty { it.allowedWorkspaces },
                            isLoading = readRequest != null || workspaceRequest != null
                        )
                    }
                } else if (dirRequests.remove(message.path)) {
                    _uiState.update { it.copy(children = it.children + (message.path to message.entries)) }
                }
            }
            is InboundMessage.FileContent -> {
                if (message.path != readRequest) return
                readRequest = null
                _uiState.update {
                    it.copy(viewedFileContent = message.content, viewedFileLanguage = message.language, isLoading = rootRequest != null)
                }
            }
            is InboundMessage.FileWritten -> {
                val (path, content) = writeRequest ?: return
                if (message.path != path) return
                writeRequest = null
                _uiState.update {
                    if (message.ok) {
                        it.copy(isSaving = false, notice = "Saved", viewedFileContent = if (it.viewedFilePath == path) content else it.viewedFileContent)
                    } else {
                        it.copy(isSaving = false, error = message.error ?: "Could not save $path")
                    }
                }
            }
            is InboundMessage.WorkspaceChanged -> {
                if (workspaceRequest == null) return
                workspaceRequest = null
                _uiState.update {
                    it.copy(workspace = message.path, allowedWorkspaces = message.allowedWorkspaces.ifEmpty { it.allowedWorkspaces })
                }
                rootTarget = message.path
                listRoot(message.path, syncedFor?.first)
            }
            is InboundMessage.Error -> {
                val outstanding = rootRequest != null || dirRequests.isNotEmpty() || readRequest != null ||
                    writeRequest != null || workspaceRequest != null
                val ours = message.conversationId == null || (rootRequest != null && message.conversationId == rootRequestCid)
                if (!outstanding || !ours) return
                clearRequests()
                _uiState.update { it.copy(isLoading = false, isSaving = false, error = message.message) }
            }
            else -> Unit
        }
    }
}
