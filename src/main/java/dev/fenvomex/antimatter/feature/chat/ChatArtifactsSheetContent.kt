/*
 * Lists uiState.artifacts under a header with their count. Each row's tap first asks for that
 * artifact's content. It then launches the hide of the sheet in the caller's scope and attaches
 * ArtifactsSheetDismissHandler, built from the sheet state and the show flag, to run when that job
 * ends. The sheet state and the flag both belong to the caller; this composable only reads and
 * passes them on.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The artifacts of the open conversation. Tapping one asks for its content (which opens the
 * artifact dialog) and hides the sheet; the sheet's flag is cleared once the hide has finished.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatArtifactsSheetContent(
    uiState: ChatUiState,
    onRequestArtifactContent: (String) -> Unit,
    scope: CoroutineScope,
    artifactsSheetState: SheetState,
    showArtifactsSheet: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Text(
            "Artifacts (${uiState.artifacts.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
        )
        // The empty message sits above a LazyColumn that is still composed but has no items.
        if (uiState.artifacts.isEmpty()) {
            Text(
                "No artifacts in this conversation",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(16.dp)
            )
        }
        // The list is capped at 480 dp, so a long list scrolls inside the sheet instead of growing
        // it.
        LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
            // Rows are keyed by path, so paths must be unique, because LazyColumn rejects
            // duplicate keys.
            items(uiState.artifacts, key = { it.path }) { node ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The content request is made synchronously, before the hide is
                            // launched, so it does not wait for the sheet's animation.
                            onRequestArtifactContent(node.path)
                            // invokeOnCompletion fires whether the hide job finishes normally or
                            // is cancelled, so the dismiss handler runs in both cases.
                            scope.launch { hideArtifactsSheet(artifactsSheetState) }
                                .invokeOnCompletion(ArtifactsSheetDismissHandler(artifactsSheetState, showArtifactsSheet))
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    // The heading is a non-blank title, else the name, else the last "/" segment
                    // of the path: a null title, an empty name and the path docs/plan.md give
                    // plan.md.
                    Text(
                        node.title?.takeIf { it.isNotBlank() } ?: node.name.ifBlank { node.path.substringAfterLast("/") },
                        color = Color(0xFFE5E7EB),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The full path goes underneath on one monospace line and is ellipsized when
                    // too long.
                    Text(
                        node.path,
                        color = Color(0xFF6B7280),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
