/*
 * Renders a scrollable, full-width column of model option cards, one for each entry in
 * activeOptions, spaced 8 dp apart. Each card is highlighted by comparing uiState.selectedModel
 * with the option id. Tapping a card passes that id to viewModel.selectModelOption, and
 * ModelOptionContent draws the card body.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ModelOptionsColumn(activeOptions: List<ModelOption>, uiState: ChatUiState, viewModel: ChatViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // first() here cannot throw, because the loop body only runs when the list has at least
        // one element.
        activeOptions.forEach { option ->
            // "default" selects the first option in the list
            val isSelected = uiState.selectedModel.equals(option.id, ignoreCase = true) || 
                    (uiState.selectedModel == "default" && option.id == activeOptions.first().id)
            // The isSelected flag switches both the fill colour and the border colour.
            Surface(
                onClick = { viewModel.selectModelOption(option.id, true) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (isSelected) Color(0xFF1E1B4B) else Color(0xFF151722),
                border = BorderStroke(1.dp, if (isSelected) Color(0xFF6366F1) else Color(0xFF2D3348))
            ) {
                ModelOptionContent(isSelected, viewModel, option)
            }
        }
    }
}
