/*
 * Draws one selectable model row from a ModelOption. The caller decides isSelected, and the tap
 * goes straight to the view model through selectModelOption with the option's id.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One model row of the model picker: radio, label and subtitle, laid out like ProviderRowContent. */
@Composable
internal fun ModelOptionContent(
    isSelected: Boolean,
    viewModel: ChatViewModel,
    option: ModelOption
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the radio button reacts to taps; the label and subtitle are not clickable.
        RadioButton(
            selected = isSelected,
            onClick = { viewModel.selectModelOption(option.id, true) }
        )
        Spacer(Modifier.width(8.dp))
        // The weight lets the text column take the width left after the radio and the spacer.
        Column(Modifier.weight(1f)) {
            Text(option.label, color = Color.White, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold)
            Text(option.subtitle, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
        }
    }
}
