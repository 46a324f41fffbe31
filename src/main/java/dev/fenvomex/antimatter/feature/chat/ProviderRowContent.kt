/*
 * Renders one provider choice as a radio button next to a bold white label over a grey subtitle.
 * Tapping the button calls selectProvider with provId and true. The row keeps no state, so the
 * caller must pass a fresh isSelected for the change to show.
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

@Composable
internal fun ProviderRowContent(
    isSelected: Boolean,
    viewModel: ChatViewModel,
    provId: String,
    provLabel: String,
    provSub: String
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the radio button takes taps; the label and subtitle have no click handler.
        RadioButton(
            selected = isSelected,
            onClick = { viewModel.selectProvider(provId, true) }
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column the width left after the button and the 8dp spacer.
        Column(Modifier.weight(1f)) {
            Text(provLabel, color = Color.White, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold)
            Text(provSub, color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodySmall)
        }
    }
}
