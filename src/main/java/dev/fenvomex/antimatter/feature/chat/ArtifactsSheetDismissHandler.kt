package dev.fenvomex.antimatter.feature.chat

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/** Completion handler for hiding the artifacts sheet; clears the flag once the sheet is no longer visible. */
@OptIn(ExperimentalMaterial3Api::class)
internal class ArtifactsSheetDismissHandler(
    private val artifactsSheetState: SheetState,
    private val showArtifactsSheet: MutableState<Boolean>,
) : Function1<Throwable?, Unit> {
    /**
     * The flag is cleared only if the sheet really hid, so an interrupted hide leaves it true.
     */
    override fun invoke(cause: Throwable?) {
        if (!artifactsSheetState.isVisible) showArtifactsSheet.value = false
    }
}
