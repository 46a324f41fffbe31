/*
 * Renders a full-width column of clickable bordered cards, one per provider triple, spaced 8dp
 * apart. A card is highlighted when its id matches uiState.activeProvider, and a click asks the
 * view model to select that provider.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ProviderOptionsColumn(
    providerOptions: List<Triple<String, String, String>>,
    uiState: ChatUiState,
    viewModel: ChatViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each triple is read as id, label and provSub; an empty list draws an empty column.
        providerOptions.forEach { (provId, provLabel, provSub) ->
            val isSelected = uiState.activeProvider.equals(provId, ignoreCase = true)

            Surface(
                onClick = remember(viewModel, provId) { { viewModel.selectProvider(provId, true) } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = Color(if (isSelected) 0xFF1E1B4B else 0xFF151722),
                border = BorderStroke(1.dp, Color(if (isSelected) 0xFF38BDF8 else 0xFF2D3348))
            ) {
                ProviderRowContent(
                    isSelected = isSelected,
                    viewModel = viewModel,
                    provId = provId,
                    provLabel = provLabel,
                    provSub = provSub
                )
            }
        }
    }
}
