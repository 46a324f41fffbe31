package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The jump-to-latest button's face: a down arrow, badged with the number of items that arrived while scrolled up. */
@Composable
internal fun ScrollToLatestContent(unreadCount: MutableState<Int>) {
    BadgedBox(
        badge = {
            if (unreadCount.value > 0) Badge { Text("${unreadCount.value}") }
        }
    ) {
        Icon(Icons.Default.KeyboardArrowDown, "Scroll to latest")
    }
}
