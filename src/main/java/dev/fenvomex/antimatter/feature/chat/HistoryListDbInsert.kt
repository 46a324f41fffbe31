/*
 * Syncs a received conversation history list into the local conversation table. A full, non-search
 * list first deletes local rows that are missing from the server list or that have placeholder or
 * subagent titles. Then each summary, preferring its richSummaryMap entry, is inserted if it is
 * new. If it already exists, its title is refreshed and its timestamp and step count are raised.
 * Any error is logged, and the rest of the sync is abandoned.
 */
package dev.fenvomex.antimatter.feature.chat

import android.util.Log

import dev.fenvomex.antimatter.core.data.ConversationEntity
import dev.fenvomex.antimatter.core.network.ConversationSummary
import dev.fenvomex.antimatter.core.network.InboundMessage

@Suppress(
    "CyclomaticComplexMethod",
    "LongMethod",
    "NestedBlockDepth",
    "TooGenericExceptionCaught",
    "TooGenericExceptionThrown"
)
internal suspend fun ChatViewModel.insertHistoryList(
    message: InboundMessage,
    validFiltered: List<ConversationSummary>
) {
    try {
        // A full (non-search) list replaces local rows that the server no longer knows or that carry placeholder titles
        if (!(message as InboundMessage.HistoryList).isSearchResult) {
            val validServerIds = validFiltered.map { it.id }.toSet()
            val localRows = appDao.getAllConversationsSnapshot().orEmpty()
            for (row in localRows) {
                // Example: with server ids {a, b} and local rows a and c, row c is deleted, and
                // row a is deleted too if its title is a placeholder.
                if (row.id !in validServerIds || isPlaceholderOrSubagentTitle(row.title)) {
                    appDao.deleteConversationById(row.id)
                }
            }
        }
        for (summary in validFiltered) {
            val merged = richSummaryMap[summary.id] ?: summary
            // Summaries with such titles and blank first and last prompts are neither inserted nor
            // updated.
            if (isPlaceholderOrSubagentTitle(merged.title) &&
                merged.firstPrompt.isBlank() && merged.lastPrompt.isBlank()
            ) continue
            val existing = appDao.getConversation(summary.id)
            if (existing == null) {
                appDao.insertConversation(
                    ConversationEntity(
                        id = merged.id, title = merged.title,
                        lastModified = merged.timestamp,
                        agentId = message.agentId ?: "antigravity",
                        stepCount = merged.stepCount
                    )
                )
            } else if (merged.title.isNotBlank() && !isPlaceholderOrSubagentTitle(merged.title)) {
                // maxOf keeps stored timestamps and step counts from going backwards, and existing
                // rows keep their agentId.
                appDao.insertConversation(
                    existing.copy(
                        title = merged.title,
                        lastModified = maxOf(existing.lastModified, merged.timestamp),
                        stepCount = maxOf(existing.stepCount, merged.stepCount)
                    )
                )
            }
        }
    } catch (e: Exception) { Log.e("ChatViewModel", "HistoryList DB insert error", e) }
}
