package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ModelPickerConfirm(viewModel: ChatViewModel) {
    // Only clears the dialog flag; the selection was already made by tapping an option.
    TextButton(onClick = { viewModel.setShowModelPickerDialog(false) }) {
        Text("Done", color = Color(0xFF59E5A1), fontWeight = FontWeight.SemiBold)
    }
}
