/*
 * Title text for the provider picker, in bold titleMedium; it takes no parameters and holds no
 * state.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ProviderPickerTitle() {
    Text("Select Provider", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}
