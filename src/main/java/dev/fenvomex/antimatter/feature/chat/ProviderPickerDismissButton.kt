/*
 * Draws a "Done" text button that closes the provider picker by passing false to
 * viewModel.setShowProviderPickerDialog; it keeps no state of its own.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ProviderPickerDismissButton(viewModel: ChatViewModel) {
    TextButton(onClick = { viewModel.setShowProviderPickerDialog(false) }) {
        Text("Done", color = Color(0xFF59E5A1), fontWeight = FontWeight.SemiBold)
    }
}
