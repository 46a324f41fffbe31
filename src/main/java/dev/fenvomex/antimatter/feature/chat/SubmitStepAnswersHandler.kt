/*
 * Binds one TrajectoryStep so that a callback taking only the answer list can submit answers; each
 * call passes that same step and the responses to ChatViewModel.submitQuestionAnswers.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.QuestionResponsePayload
import dev.fenvomex.antimatter.core.network.TrajectoryStep

internal class SubmitStepAnswersHandler(
    private val viewModel: ChatViewModel,
    private val step: TrajectoryStep
) : (List<QuestionResponsePayload>) -> Unit {
    override fun invoke(responses: List<QuestionResponsePayload>) {
        viewModel.submitQuestionAnswers(step, responses)
    }
}
