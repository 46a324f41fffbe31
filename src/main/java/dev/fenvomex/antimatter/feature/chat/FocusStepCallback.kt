/*
 * Wraps a ChatViewModel.focusStep call for origIdx in a no-argument lambda.
 */
package dev.fenvomex.antimatter.feature.chat

internal fun focusStepCallback(viewModel: ChatViewModel, origIdx: Int): () -> Unit {
    return { viewModel.focusStep(origIdx) }
}
