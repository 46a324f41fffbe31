/*
 * Wraps a DrawerState as a suspend function that opens the drawer.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerAction(
    private val drawerState: DrawerState
): suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
