/*
 * Wraps the connection panel in a full-width card with 20dp rounded corners, a dark container and
 * a green-to-cyan gradient border. Every constructor value goes unchanged to
 * ConnectionCardContent. The object is built once with its values and state holders, then called
 * like a function for a lazy list item. It keeps no state of its own, so what the card shows comes
 * from those holders whenever it recomposes.
 */
package com.daltenor.aimon

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ConnectionCardItem(
    private val context: Context,
    private val savedUrl: String?,
    private val biometricLockEnabled: State<Boolean>,
    private val onScanQRClick: () -> Unit,
    private val onDisconnectClick: () -> Unit,
    private val hasCrashLogs: MutableState<Boolean>,
) {
    /**
     * Calling the object renders the card; itemScope is not read, and the card fills the item's
     * width through its own modifier.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
            border = BorderStroke(
                1.dp,
                Brush.horizontalGradient(listOf(Color(0xFF10B981), Color(0xFF06B6D4))),
            ),
        ) {
            // The State and MutableState holders are passed rather than their values, so the
            // content reads current values on each recomposition; hasCrashLogs arrives as a
            // writable holder, not a snapshot.
            ConnectionCardContent(
                context = context,
                savedUrl = savedUrl,
                biometricLockEnabled = biometricLockEnabled,
                onScanQRClick = onScanQRClick,
                onDisconnectClick = onDisconnectClick,
                hasCrashLogs = hasCrashLogs,
            )
        }
    }
}
