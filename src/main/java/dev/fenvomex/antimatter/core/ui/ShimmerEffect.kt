/*
 * Adds an endlessly repeating light sweep to any modifier. An infinite transition drives a
 * progress value, and a drawWithContent block paints a faint white gradient over the already drawn
 * content at a position taken from that progress; composed gives each use of the modifier its own
 * transition.
 */
package dev.fenvomex.antimatter.core.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.drawWithContent

/**
 * Sweeps a soft light band from left to right over the content every 1.4 s, drawn on top of it.
 */
fun Modifier.shimmerEffect(): Modifier = composed {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Progress runs linearly from -1 to 2 and then restarts. Multiplied by the width, it moves the
    // band centre from one width left of the content to one width right of it, so the band enters
    // and leaves fully outside: for a width of 200, x goes from -200 to 400.
    val progress by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_progress"
    )
    drawWithContent {
        // The content is drawn first, so the gradient lies on top of it.
        drawContent()
        val x = size.width * progress
        // The rect has no size given, so it fills the whole draw area. The gradient spans one
        // width, centred on x and running diagonally from top to bottom: at progress 0.5 with
        // width 200, it runs from (0, 0) to (200, height).
        drawRect(
            Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.08f), Color.Transparent),
                start = Offset(x - size.width / 2, 0f),
                end = Offset(x + size.width / 2, size.height)
            )
        )
    }
}
