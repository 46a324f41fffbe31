/*
 * Orders steps by ascending stepIndex, so index 2 sorts before index 5.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.data.StepEntity

internal class StepIndexComparator : Comparator<StepEntity> {
    override fun compare(a: StepEntity, b: StepEntity): Int {
        return compareValues(a.stepIndex, b.stepIndex)
    }
}
