/*
 * Shows the current workspace with a refresh button, an optional switch to another allowed
 * workspace, and the workspace's files as an expandable tree. The tree is drawn as a flat lazy
 * list. visibleRows walks the root entries and, under each folder listed in expandedDirs, the
 * children loaded for it, recording each entry's depth. FileRow indents each row by that depth.
 * Tapping a folder asks to toggle its expansion, and tapping a file asks to open it. The expansion
 * set and the loaded children come from FilesUiState, so this screen only reads them.
 */
package dev.fenvomex.antimatter.feature.files

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.FileNode

/** One visible row of the tree: an entry and how deep it sits. */
private data class TreeRow(val node: FileNode, val depth: Int)

/** The tree as shown: each open folder followed by its listed entries, depth first. */
private fun visibleRows(uiState: FilesUiState): List<TreeRow> {
    /**
     * Rows are collected in walk order, so each folder is immediately followed by its visible
     * descendants.
     */
    val rows = mutableListOf<TreeRow>()
    fun add(nodes: List<FileNode>, depth: Int) {
        nodes.forEach { node ->
            rows += TreeRow(node, depth)
            // Only an expanded directory is descended into. An expanded folder whose children are
            // not loaded yet contributes no rows below itself. For example, entries [src
            // (expanded), README] with children[src] = [Main.kt] give src at depth 0, Main.kt at 1
            // and README at 0.
            if (node.isDirectory && node.path in uiState.expandedDirs) {
                add(uiState.children[node.path].orEmpty(), depth + 1)
            }
        }
    }
    add(uiState.entries, 0)
    return rows
}

/**
 * Lays out the workspace header, then any loading or error state, then the file tree. Every action
 * is passed up through the callbacks.
 */
@Composable
fun FilesScreen(
    uiState: FilesUiState,
    onRefreshFiles: () -> Unit,
    onFileClick: (String) -> Unit,
    onChangeWorkspace: (String) -> Unit,
    onToggleExpand: (String) -> Unit
) {
    // Whether the list of other workspaces is open is local to this screen and starts closed.
    var showWorkspaces by remember { mutableStateOf(false) }
    // The current workspace is filtered out, so the list holds only workspaces that can be
    // switched to.
    val otherWorkspaces = uiState.allowedWorkspaces.filter { it != uiState.workspace }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0D0D12))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Workspace", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // An empty workspace string shows a placeholder instead of a blank line.
                Text(
                    uiState.workspace.ifEmpty { "No workspace loaded" },
                    color = Color(0xFF34D399),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = onRefreshFiles) {
                Icon(Icons.Default.Refresh, "Refresh files", tint = Color(0xFF38BDF8))
            }
        }
        // Switching is offered only when the server allows another workspace.
        if (otherWorkspaces.isNotEmpty()) {
            TextButton(onClick = { showWorkspaces = !showWorkspaces }, modifier = Modifier.padding(horizontal = 4.dp)) {
                Text(if (showWorkspaces) "Hide workspaces" else "Change workspace", color = Color(0xFF38BDF8))
            }
            if (showWorkspaces) {
                otherWorkspaces.forEach { path ->
                    Text(
                        path,
                        color = Color(0xFFE5E7EB),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The list closes before the change is requested.
                                showWorkspaces = false
                                onChangeWorkspace(path)
                            }
                            .padding(horizontal = 24.dp, vertical = 10.dp)
                    )
                }
            }
        }
        // The progress bar appears above the tree while loading. The existing rows stay visible
        // below it.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFF38BDF8))
        }
        uiState.error?.let {
            Text(it, color = Color(0xFFEF4444), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        HorizontalDivider(color = Color(0xFF1F2430))
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The rows are rebuilt from uiState on each composition and keyed by path, so every
            // path must be unique across the visible tree.
            items(visibleRows(uiState), key = { it.node.path }) { row ->
                FileRow(row, expanded = row.node.path in uiState.expandedDirs) {
                    // Directories only toggle expansion here. Loading their children is left to
                    // the caller.
                    if (row.node.isDirectory) onToggleExpand(row.node.path) else onFileClick(row.node.path)
                }
            }
        }
    }
}

@Composable
private fun FileRow(row: TreeRow, expanded: Boolean, onClick: () -> Unit) {
    val node = row.node
    // The indent is 12 dp plus 16 dp per level. Depth 0 starts at 12 dp and depth 2 at 44 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = (12 + row.depth * 16).dp, top = 8.dp, bottom = 8.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (node.isDirectory) {
            Icon(
                if (expanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                tint = Color(0xFF9CA3AF),
                modifier = Modifier.size(18.dp)
            )
            Icon(Icons.Default.Folder, null, tint = Color(0xFFF59E0B), modifier = Modifier.size(18.dp))
        } else {
            // Files get an 18 dp spacer in place of a folder's arrow, so file and folder icons
            // line up at the same depth.
            Spacer(Modifier.width(18.dp))
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = Color(0xFF9CA3AF), modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(8.dp))
        // An entry with an empty name falls back to its last path segment. For example,
        // "a/b/c.txt" shows as "c.txt".
        Text(
            node.name.ifEmpty { node.path.substringAfterLast('/') },
            color = Color(0xFFE5E7EB),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (!node.isDirectory) {
            // Only files show a size, given as the raw byte count. For example, 2048 shows as
            // "2048 B".
            Text("${node.size} B", color = Color(0xFF6B7280), style = MaterialTheme.typography.labelSmall)
        }
    }
}
