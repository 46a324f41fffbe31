/*
 * Draws the lost-connection notice as one row: a small cloud-off icon beside a label, both tinted
 * onErrorContainer from the theme so they read on that container colour.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Banner text shown on errorContainer while the bridge is not connected; the socket reconnects by itself. */
@Composable
internal fun ConnectionLostContent() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so screen readers skip it and read only the label
        // beside it.
        Icon(Icons.Default.CloudOff, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onErrorContainer)
        Text(
            "Connection lost — reconnecting…",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }
}
