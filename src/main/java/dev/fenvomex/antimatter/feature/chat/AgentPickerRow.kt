/*
 * Shows the agent list as a horizontally scrolling chip row. Selection is worked out on every
 * composition from activeAgentId, and a tap only reports the agent's id through onSwitchAgent, so
 * the selected chip changes only once the caller passes in a new id.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.InboundMessage

/**
 * The agents the bridge offers, as chips at the top of the history drawer; the active one (the
 * default agent "antigravity" while none is chosen) is selected. An offline agent reads dimmed.
 */
@Composable
internal fun AgentPickerRow(
    agents: List<InboundMessage.AgentInfo>,
    activeAgentId: String?,
    onSwitchAgent: (String) -> Unit
) {
    // With no agents nothing is composed, so the row takes no space at all.
    if (agents.isEmpty()) return
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // Chips are keyed by agent id, so ids must be unique within the list, because LazyRow
        // rejects duplicate keys. A chip whose name is blank shows its id instead.
        items(agents, key = { it.id }) { agent ->
            FilterChip(
                selected = agent.id == (activeAgentId ?: "antigravity"),
                onClick = { onSwitchAgent(agent.id) },
                label = {
                    Text(
                        agent.name.ifBlank { agent.id },
                        style = MaterialTheme.typography.labelSmall,
                        color = if (agent.online) Color(0xFFE5E7EB) else Color(0xFF6B7280)
                    )
                }
            )
        }
    }
}
