/*
 * Shows one file from FilesUiState as editable monospace text and lets the user save it. Nothing
 * is drawn when no file is open. The edit buffer is local state keyed on the file's path and its
 * saved content. Opening another file, or receiving new saved content, resets the buffer to that
 * content. Save passes the path and the buffer to onWriteFile, and is enabled only while content
 * is loaded, the buffer differs from it, and no save is running. Until content arrives, the body
 * area shows a spinner while loading and is otherwise empty.
 */
package dev.fenvomex.antimatter.feature.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The open file as editable text. The edit starts from the file as last read or saved; Save sends
 * it through [onWriteFile] and is offered only while the text differs from that.
 */
@Composable
fun FileViewScreen(
    uiState: FilesUiState,
    onCloseFile: () -> Unit,
    onWriteFile: (String, String) -> Unit
) {
    // With no viewed path the screen returns before drawing anything.
    val path = uiState.viewedFilePath ?: return
    val saved = uiState.viewedFileContent
    // Because the remember is keyed on path and saved content, a successful save that updates the
    // saved content resets the buffer to what was just written, and Save turns off again. Unsaved
    // edits are dropped whenever either key changes.
    var text by remember(path, saved) { mutableStateOf(saved.orEmpty()) }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0D0D12))) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(end = 8.dp)) {
            IconButton(onClick = onCloseFile) {
                Icon(Icons.Default.Close, "Close file", tint = Color.White)
            }
            Column(modifier = Modifier.weight(1f)) {
                // The title is the last path segment. For example, "src/app/Main.kt" shows as
                // "Main.kt".
                Text(
                    path.substringAfterLast('/'),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The language and path are joined with a dot, and a null language is left out.
                // For example, language "kotlin" with path "src/a/B.kt" gives "kotlin ·
                // src/a/B.kt", and no language gives just the path.
                Text(
                    listOfNotNull(uiState.viewedFileLanguage, path).joinToString(" · "),
                    color = Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Save is disabled while nothing is loaded, when the text equals the saved content,
            // and while a save is in flight, whose label then reads "Saving…".
            TextButton(
                onClick = { onWriteFile(path, text) },
                enabled = saved != null && text != saved && !uiState.isSaving
            ) { Text(if (uiState.isSaving) "Saving…" else "Save", color = Color(0xFF38BDF8)) }
        }
        (uiState.error ?: uiState.notice)?.let {
            // An error takes precedence over a notice. The colour is red when an error is present
            // and green when only a notice is shown.
            Text(
                it,
                color = if (uiState.error != null) Color(0xFFEF4444) else Color(0xFF34D399),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        HorizontalDivider(color = Color(0xFF1F2430))
        // A null saved content means nothing is loaded yet. The box stays empty unless isLoading
        // is true.
        if (saved == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (uiState.isLoading) CircularProgressIndicator(color = Color(0xFF38BDF8))
            }
        } else {
            // The editor is a plain BasicTextField that fills the rest of the screen and scrolls
            // vertically for long files.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                textStyle = TextStyle(color = Color(0xFFE5E7EB), fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                cursorBrush = SolidColor(Color(0xFF38BDF8)),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp)
            )
        }
    }
}
