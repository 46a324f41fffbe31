/*
 * Adds five Material 3 navigation bar items to the caller's row, each tied to one integer of the
 * shared currentTab state. An item is selected while the state equals its number, and clicking it
 * writes that number. Labels appear only on the selected item. Unselected and indicator colours
 * are shared, and each item has its own accent for its selected icon and text.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Items in bar order: Usage (tab 1, quotas), Analytics (tab 2, telemetry), Gateway (tab 0, chat),
 * Sync (tab 3, files), Settings (tab 4). Any other value in currentTab selects no item.
 */
@Composable
internal fun RowScope.AimonNavigationBarItems(currentTab: MutableState<Int>) {
    // These two colours are reused by all five items, so changing them here restyles the whole
    // bar.
    val unselectedColor = Color(0xFF71717A)
    val indicatorColor = Color(0xFF1C1C24)
    NavigationBarItem(
        selected = currentTab.value == 1,
        onClick = remember { { currentTab.value = 1 } },
        icon = { Text("◴") },
        label = { Text("Usage") },
        alwaysShowLabel = false,
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color(0xFF818CF8),
            selectedTextColor = Color(0xFF818CF8),
            indicatorColor = indicatorColor,
            unselectedIconColor = unselectedColor,
            unselectedTextColor = unselectedColor,
        ),
    )
    // The Analytics item has the same structure as Usage but uses tab 2 and a teal accent.
    NavigationBarItem(
        selected = currentTab.value == 2,
        onClick = remember { { currentTab.value = 2 } },
        icon = { Text("✦") },
        label = { Text("Analytics") },
        alwaysShowLabel = false,
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color(0xFF2DD4BF),
            selectedTextColor = Color(0xFF2DD4BF),
            indicatorColor = indicatorColor,
            unselectedIconColor = unselectedColor,
            unselectedTextColor = unselectedColor,
        ),
    )
    // Gateway is tab 0 but sits third in the bar, so bar position and tab number differ.
    NavigationBarItem(
        selected = currentTab.value == 0,
        onClick = remember { { currentTab.value = 0 } },
        icon = { Text("⌘") },
        label = { Text("Gateway") },
        alwaysShowLabel = false,
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color(0xFF38BDF8),
            selectedTextColor = Color(0xFF38BDF8),
            indicatorColor = indicatorColor,
            unselectedIconColor = unselectedColor,
            unselectedTextColor = unselectedColor,
        ),
    )
    // Sync writes tab 3.
    NavigationBarItem(
        selected = currentTab.value == 3,
        onClick = remember { { currentTab.value = 3 } },
        icon = { Text("↻") },
        label = { Text("Sync") },
        alwaysShowLabel = false,
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color(0xFF06B6D4),
            selectedTextColor = Color(0xFF06B6D4),
            indicatorColor = indicatorColor,
            unselectedIconColor = unselectedColor,
            unselectedTextColor = unselectedColor,
        ),
    )
    // Settings writes tab 4 and is the last item.
    NavigationBarItem(
        selected = currentTab.value == 4,
        onClick = remember { { currentTab.value = 4 } },
        icon = { Text("⚙") },
        label = { Text("Settings") },
        alwaysShowLabel = false,
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Color(0xFFA855F7),
            selectedTextColor = Color(0xFFA855F7),
            indicatorColor = indicatorColor,
            unselectedIconColor = unselectedColor,
            unselectedTextColor = unselectedColor,
        ),
    )
}
