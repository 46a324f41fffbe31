/*
 * Wraps ChatViewModel.clearFocusHighlight as a no-argument function value.
 */
package dev.fenvomex.antimatter.feature.chat

internal class ClearFocusHighlightAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearFocusHighlight()
    }
}
