package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.SheetState

/** Hides the Artifacts bottom sheet. */
internal suspend fun hideArtifactsSheet(artifactsSheetState: SheetState) {
    // Suspends until the hide animation ends, so call it from a coroutine.
    artifactsSheetState.hide()
}
