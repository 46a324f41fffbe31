/*
 * Keeps the wrapped comparator's order and only breaks its ties, putting active conversations
 * before inactive ones.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.network.ConversationSummary

internal class ThenByActiveDescending(
    private val comparator: Comparator<ConversationSummary>,
) : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        val previousCompare = comparator.compare(a, b)
        // Passing b before a makes true sort first; equal flags still return 0.
        return if (previousCompare != 0) previousCompare else compareValues(b.active, a.active)
    }
}
