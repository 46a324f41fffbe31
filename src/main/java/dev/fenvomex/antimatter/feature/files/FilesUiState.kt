package dev.fenvomex.antimatter.feature.files

import dev.fenvomex.antimatter.core.network.FileNode

/**
 * The Files tab and the open file. Paths are absolute server paths. [entries] is the listing of
 * [rootPath]; [children] holds the listing of every folder opened since, and [expandedDirs] which
 * of them show. A non-null [viewedFilePath] puts the file view on screen; its text is
 * [viewedFileContent], null until the bridge sends it.
 */
data class FilesUiState(
    val workspace: String = "",
    val allowedWorkspaces: List<String> = emptyList(),
    val rootPath: String = "",
    val entries: List<FileNode> = emptyList(),
    val children: Map<String, List<FileNode>> = emptyMap(),
    val expandedDirs: Set<String> = emptySet(),
    val viewedFilePath: String? = null,
    val viewedFileContent: String? = null,
    val viewedFileLanguage: String? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    // A passing note such as "Saved"; cleared by the next request.
    val notice: String? = null,
    val error: String? = null
)
