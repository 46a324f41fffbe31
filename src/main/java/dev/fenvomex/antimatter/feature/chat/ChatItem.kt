/*
 * Models chat list entries as either one trajectory step with an index, or a group of steps with
 * an index and a completion flag.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep

sealed class ChatItem {
    data class SingleStep(val step: TrajectoryStep, val originalIndex: Int) : ChatItem()
    data class ThoughtGroup(
        val steps: List<TrajectoryStep>,
        val originalIndex: Int,
        val isCompleted: Boolean = false
    ) : ChatItem() {
        val firstOriginalIndex: Int get() = originalIndex
        /**
         * Both counts rescan steps on every read, and an empty group gives zero.
         */
        val toolCallCount: Int get() = steps.count { it.stepCase == StepCase.TOOL_CALL }
        val thoughtCount: Int get() = steps.count { it.stepCase == StepCase.PLANNER_RESPONSE }
    }
}
