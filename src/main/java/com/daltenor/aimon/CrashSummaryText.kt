/*
 * Shows a crash summary string as small light-grey monospace text with 8 dp padding, so
 * fixed-width lines such as stack traces stay aligned.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun CrashSummaryText(crashSummary: String) {
    Text(
        text = crashSummary,
        modifier = Modifier.padding(8.dp),
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
        color = Color(0xFFE4E4E7),
    )
}
