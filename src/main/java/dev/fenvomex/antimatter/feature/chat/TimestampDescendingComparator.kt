/*
 * Orders conversation summaries by timestamp after passing each through
 * normalizeConversationTimestampMs.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.ConversationSummary

// Newest conversations first.
internal class TimestampDescendingComparator : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        // b is the first argument, which reverses the ascending order compareValues gives.
        return compareValues(
            normalizeConversationTimestampMs(b.timestamp),
            normalizeConversationTimestampMs(a.timestamp),
        )
    }
}
