/*
 * Shows the current chat error as small label text in the on-error colour, with padding.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatErrorBannerText(
    uiState: ChatUiState
) {
    // The !! means callers may only compose this while uiState.error is non-null; a null error
    // throws.
    Text(
        text = uiState.error!!,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onError,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
    )
}
