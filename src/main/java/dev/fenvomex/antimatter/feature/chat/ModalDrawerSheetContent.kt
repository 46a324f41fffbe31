/*
 * Builds the navigation drawer's column: a title, a conversation browser panel wired to the view
 * model and the caller's callbacks, a divider, and a Disconnect item. The callbacks that subscribe
 * to or select a conversation, and the one that disconnects, also launch drawerState.close() in
 * the given scope. Every callback is wrapped in remember, so the same lambda instance is passed on
 * until one of its keys changes.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ModalDrawerSheetContent(
    uiState: ChatUiState,
    onSearchHistory: (String) -> Unit,
    viewModel: ChatViewModel,
    onSubscribeConversation: (String) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onDisconnect: () -> Unit
) {
    Text(
        "Antigravity Chats",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)
    )
    // weight(1f) gives the panel all the column height left over after the title, so the divider
    // and Disconnect item stay at the bottom. Each remember is keyed on exactly what its lambda
    // captures; a new viewModel or caller callback rebuilds it.
    ConversationBrowserPanel(
        uiState = uiState,
        onSearchHistory = remember<(String) -> Unit>(onSearchHistory) { { q -> onSearchHistory(q) } },
        onWorkspaceFilterChange = remember<(String) -> Unit>(viewModel) { { ws -> viewModel.setWorkspaceFilter(ws) } },
        onRefreshHistory = remember<() -> Unit>(viewModel) { { viewModel.refreshHistory() } },
        onShowOlderSessions = remember<(Boolean) -> Unit>(viewModel) { { show -> viewModel.setShowOlderSessions(show) } },
        onSubscribeConversation = remember<(String) -> Unit>(onSubscribeConversation, scope, drawerState) {
            { cid ->
                onSubscribeConversation(cid)
                // close() suspends, so it needs a coroutine; launch returns at once, so the
                // subscribe call runs first and the drawer animates shut afterwards.
                scope.launch { drawerState.close() }
            }
        },
        onConversationSelected = remember<(String, Int?) -> Unit>(viewModel, scope, drawerState) {
            { cid, stepIdx ->
                viewModel.selectConversationAndFocusPrompt(cid, stepIdx)
                // stepIdx is passed through unchanged, including null, before the drawer starts
                // closing.
                scope.launch { drawerState.close() }
            }
        },
        modifier = Modifier.weight(1f)
    )
    HorizontalDivider()
    // selected is always false, so the error colors mark this item instead of a selected state.
    NavigationDrawerItem(
        label = { Text("Disconnect") },
        selected = false,
        onClick = remember<() -> Unit>(scope, onDisconnect, drawerState) {
            {
                // Close the drawer without waiting for the animation, then disconnect
                scope.launch { drawerState.close() }
                onDisconnect()
            }
        },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedIconColor = MaterialTheme.colorScheme.error,
            unselectedTextColor = MaterialTheme.colorScheme.error
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    )
}
