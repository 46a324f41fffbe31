/*
 * Draws three dots that brighten and dim in a staggered wave, followed by a working label. A
 * single infinite transition drives all three alpha animations. Each dot fades between 0.25 and 1
 * over 500 ms and then reverses. The dots start 0, 160 and 320 ms apart, so the brightest dot
 * appears to travel along the row.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.StartOffset
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Three pulsing dots and a label, shown at the bottom of the list while the agent is working. */
@Composable
internal fun TypingIndicatorItem() {
    // The transition is remembered across recompositions, so the dots keep animating instead of
    // restarting each time the item is redrawn.
    val transition = rememberInfiniteTransition(label = "typing")
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot runs the same 500 ms fade, started 160 ms after the one before it.
        repeat(3) { i ->
            val dotAlpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse, StartOffset(i * 160)),
                label = "dot$i"
            )
            // The alpha modifier comes before the background, so the circle's fill is drawn inside
            // the faded layer and pulses with dotAlpha.
            Box(
                Modifier
                    .size(7.dp)
                    .alpha(dotAlpha)
                    .background(Color(0xFF7C5CFF), CircleShape)
            )
        }
        // The spacer adds to the row's 4 dp spacing on both of its sides, so the label sits 4 + 4
        // + 4 = 12 dp after the last dot.
        Spacer(Modifier.width(4.dp))
        // The label is static. Only the dots animate.
        Text("Agent is working…", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.labelMedium)
    }
}
