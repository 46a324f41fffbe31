/*
 * Draws a fixed 20 dp white system-update icon whose accessibility description depends on the flag
 * given at construction; it can go wherever a composable lambda is expected.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class UpdateIcon(private val isUpdateActionable: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val imageVector = Icons.Default.SystemUpdateAlt
        // True gives the install label, false the check label, while the image stays the same.
        val contentDescription = if (isUpdateActionable) "Install Update" else "Check for Updates"

        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
