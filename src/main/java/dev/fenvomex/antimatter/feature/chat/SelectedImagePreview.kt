/*
 * Shows that an image is attached, though not the image itself: an icon, a label and a close
 * button tinted onSecondaryContainer. The only action is clearing the attachment through the
 * callback.
 */
package dev.fenvomex.antimatter.feature.chat

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shown while an image is attached; the close button drops it through onSelectImage(null). */
@Composable
internal fun SelectedImagePreview(onSelectImage: (Uri?) -> Unit) {
    Row(
        modifier = Modifier.padding(start = 10.dp, end = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, since the label next to it already says an image is
        // attached.
        Icon(Icons.Default.Image, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSecondaryContainer)
        Text("Image attached", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSecondaryContainer)
        // The button is shrunk to 32dp so the row stays compact. Passing null is what removes the
        // attachment, and the caller is expected to hide this row afterwards.
        IconButton(onClick = { onSelectImage(null) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, "Remove image", Modifier.size(16.dp), MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
