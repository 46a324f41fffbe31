package com.daltenor.aimon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltenor.selfupdate.SelfUpdateController
import com.daltenor.selfupdate.UpdateState
import java.text.NumberFormat
import java.util.Locale

/**
 * Tab 1: the Antigravity, Cursor and Claude usage cards for the latest /api/status answer. Until
 * the first answer arrives (null) it shows a waiting note. The header holds the update button and
 * a refresh button.
 */
@Composable
fun QuotasScreen(
    quotaStatus: QuotaStatus?,
    onRefresh: () -> Unit,
    updateController: SelfUpdateController
) {
    val updateState = updateController.state.collectAsState()
    val numberFormat = remember { NumberFormat.getIntegerInstance(Locale.US) }
    // The same states that make onUpdateClick reopen the dialog rather than check again.
    val isUpdateActionable = updateState.value.let {
        it is UpdateState.Available || it is UpdateState.Downloading ||
            it is UpdateState.PermissionRequired || it is UpdateState.ReadyToInstall
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Usage & Quotas",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    modifier = Modifier.weight(1f)
                )
                // The icon object is called through its own invoke(): handed over as the content
                // function itself, it lacks the (Composer, Int) entry a composable lambda has.
                IconButton(onClick = { onUpdateClick(updateController, updateState) }) { UpdateIcon(isUpdateActionable)() }
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }

        if (quotaStatus == null) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color(0xFF818CF8), modifier = Modifier.size(32.dp))
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Waiting for quota data from the server…", color = Color(0xFF9CA3AF), style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            // One instant for all three cards, so their pace markers agree.
            val nowMs = System.currentTimeMillis()
            item { with(AntigravityQuotaCard(quotaStatus, numberFormat, nowMs)) { Content() } }
            item { with(CursorQuotaCard(quotaStatus, nowMs, numberFormat)) { Content() } }
            item { with(ClaudeQuotaCard(quotaStatus, nowMs, numberFormat)) { Content() } }
        }
    }
}

/**
 * An amount against its limit: the label, "amount / limit" and a bar that turns amber past half and
 * red past 80%. Without a positive limit only the amount shows. Whole amounts print without
 * decimals, e.g. 120.0 of 500 gives "120 / 500", 12.5 of 50 gives "12.50 / 50".
 */
@Composable
fun QuotaItem(text: String, amount: Double, limit: Long, modifier: Modifier = Modifier) {
    val amountStr = if (amount % 1.0 == 0.0) String.format(Locale.US, "%,d", amount.toLong())
    else String.format(Locale.US, "%,.2f", amount)
    val fraction = if (limit > 0) (amount / limit).coerceIn(0.0, 1.0).toFloat() else 0f
    val color = when {
        fraction >= 0.8f -> Color(0xFFEF4444)
        fraction >= 0.5f -> Color(0xFFF59E0B)
        else -> Color(0xFF10B981)
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text, color = Color(0xFFE5E7EB), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
            Text(
                if (limit > 0) "$amountStr / ${String.format(Locale.US, "%,d", limit)}" else amountStr,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (limit > 0) {
            Spacer(modifier = Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF27272A))
            ) {
                Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(fraction).background(color))
            }
        }
    }
}

/**
 * Restart entry of [QuotaItem] for [QuotaItemRestarter]: runs QuotaItem again
 * with the arguments it was first called with, in the composer the recomposer hands over.
 */
internal fun recomposeQuotaItem(
    text: String,
    amount: Double,
    limit: Long,
    modifier: Modifier,
    changed: Int,
    changedOther: Int,
    composer: Composer,
    changedArg: Int
): Any? {
    val restart: @Composable () -> Unit = { QuotaItem(text, amount, limit, modifier) }
    // A composable lambda is compiled to a (Composer, Int) function; bit 0 forces the run.
    @Suppress("UNCHECKED_CAST")
    (restart as (Composer, Int) -> Unit)(composer, changed or 1)
    return Unit
}
