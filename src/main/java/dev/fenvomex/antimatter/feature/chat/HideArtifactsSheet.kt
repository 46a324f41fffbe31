/*
 * Suspends while a SheetState animates its sheet out of view.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/** Hides the Artifacts bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideArtifactsSheet(artifactsSheetState: SheetState) {
    // hide() suspends until the animation ends or is cancelled.
    artifactsSheetState.hide()
}
