/*
 * Draws the artifact reader: a title bar with a close button above a scrollable markdown view of
 * the content. It holds no state of its own, so both what it shows and when it goes away come from
 * the caller's uiState and onClearArtifactContent.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.ui.MarkdownText

/** Full-screen reader for the artifact in activeArtifactContent; closing clears it, which dismisses the dialog. */
@Composable
internal fun ChatArtifactDialogContent(
    onClearArtifactContent: () -> Unit,
    uiState: ChatUiState
) {
    // A full-size opaque surface, so nothing behind the reader shows through.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0D0D12)) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all the width the close button leaves over, which
                // pushes the button to the right edge.
                Text(
                    "Artifact",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                IconButton(onClick = onClearArtifactContent) {
                    Icon(Icons.Default.Close, "Close artifact", tint = Color(0xFF9CA3AF))
                }
            }
            HorizontalDivider(color = Color(0xFF1E1E26))
            // A null content renders as an empty string, so the body is blank rather than failing.
            // The colour is passed as an ARGB Int. verticalScroll comes before padding, so the
            // padding scrolls with the text, and the remembered scroll position survives
            // recomposition but starts again when the reader is composed anew.
            MarkdownText(
                text = uiState.activeArtifactContent.orEmpty(),
                color = Color(0xFFE5E7EB).toArgb(),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            )
        }
    }
}
