package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/**
 * Turns the steps into chat items, oldest first, each carrying the index of its (first) step in
 * [steps]. A run of consecutive TOOL_CALL / PLANNER_RESPONSE steps becomes one ThoughtGroup, except
 * a lone tool call, which stays a SingleStep for its own ToolCallCard. A group is completed once a
 * step follows it, or when the agent is no longer generating.
 */
internal fun groupStepsIntoChatItems(steps: List<TrajectoryStep>, isGenerating: Boolean): List<ChatItem> {
    val items = mutableListOf<ChatItem>()
    var i = 0
    while (i < steps.size) {
        var end = i
        while (end < steps.size && steps[end].isThoughtStep()) end++
        when {
            end == i -> items += ChatItem.SingleStep(steps[i], i).also { end = i + 1 }
            end == i + 1 && steps[i].stepCase == StepCase.TOOL_CALL -> items += ChatItem.SingleStep(steps[i], i)
            else -> items += ChatItem.ThoughtGroup(steps.subList(i, end).toList(), i, isCompleted = end < steps.size || !isGenerating)
        }
        i = end
    }
    return items
}

private fun TrajectoryStep.isThoughtStep() = stepCase == StepCase.TOOL_CALL || stepCase == StepCase.PLANNER_RESPONSE
