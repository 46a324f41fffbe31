/*
 * Lays out the Cursor provider card from one CursorUsage snapshot: a header badge, then either an
 * error line or the usage details. Dollar amounts use Locale.US with two decimals, and the
 * remaining fast-request count goes through the NumberFormat the caller passes. The single nowMs
 * value feeds both the elapsed-cycle share and the days-remaining text, so the two agree on the
 * same instant. Daily spend is drawn with ClaudeDailyCostChart.
 */
package com.daltenor.aimon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Body of the Cursor card: fast requests and on-demand spend against their limits, the billing
 * cycle, total and previous-cycle spend, the daily spend and the spend by category. A missing or
 * signed-out account shows only its error.
 */
@Composable
fun CursorQuotaDetails(
    isCursorOnline: Boolean,
    cur: CursorUsage?,
    nowMs: Long,
    numberFormat: NumberFormat
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // When online, the badge shows planTier, or "Cursor" if the tier is blank or cur is null.
        // Offline always shows "Offline". For example, a planTier of "" becomes null through
        // ifBlank and so falls back to "Cursor".
        ProviderCardHeader(
            title = "Cursor",
            isOnline = isCursorOnline,
            badgeText = if (isCursorOnline) cur?.planTier?.ifBlank { null } ?: "Cursor" else "Offline",
            badgeColorKey = if (isCursorOnline) "magenta" else "neutral"
        )
        Spacer(modifier = Modifier.height(16.dp))

        // A null or unauthenticated snapshot shows only the header and this message, and the
        // return ends the Column there. Past this check, cur is smart-cast to non-null.
        if (cur == null || !cur.isAuthenticated) {
            // A blank error message falls back to the generic "Cursor usage unavailable" text.
            Text(
                text = cur?.errorMessage?.takeIf { it.isNotBlank() } ?: "Cursor usage unavailable",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodyMedium
            )
            return@Column
        }

        // The counts are widened to the Double and Long types that QuotaItem takes.
        QuotaItem("Fast Requests", cur.fastRequestsUsed.toDouble(), cur.fastRequestsLimit.toLong())
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "${numberFormat.format(cur.fastRequestsRemaining)} remaining",
            color = Color(0xFF9CA3AF),
            fontSize = 11.sp
        )
        // The on-demand bar appears only when the limit or the usage is positive, so an account
        // with both at zero hides it.
        if (cur.onDemandLimitCents > 0 || cur.onDemandUsedCents > 0) {
            Spacer(modifier = Modifier.height(12.dp))
            // Used cents are divided by 100.0 and keep their cents (1234 gives 12.34). The limit
            // uses integer division before toLong, so 1050 gives 10.
            QuotaItem("On-Demand (USD)", cur.onDemandUsedCents / 100.0, (cur.onDemandLimitCents / 100).toLong())
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The elapsed share of the cycle is where the fast-request bar would stand at an even pace.
        val elapsed = cur.computeIdealUsedFraction(nowMs)
        // The elapsed part is added only when computeIdealUsedFraction returns a value. A fraction
        // of 0.4567 gives 45.67, which roundToInt turns into "46% of cycle elapsed".
        Text(
            text = "Cycle resets ${formatIsoDateShort(cur.cycleResetIso)} · ${computeDaysRemaining(cur.cycleResetIso, nowMs)}" +
                (elapsed?.let { " · ${(it * 100).roundToInt()}% of cycle elapsed" } ?: ""),
            color = Color(0xFF9CA3AF),
            fontSize = 12.sp
        )

        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SpendFigure("Spend this cycle", cur.totalSpendUsd, Modifier.weight(1f))
            SpendFigure("Previous cycle", cur.prevCycleSpendUsd, Modifier.weight(1f))
        }

        if (cur.dailySpend.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            // The isNotEmpty check above meets the chart's need for at least one day. Each spend
            // point is carried over as rawEstCostUsd.
            ClaudeDailyCostChart(
                days = cur.dailySpend.map { ClaudeDailyPoint(dayStr = it.dayStr, dayMs = it.dayMs, rawEstCostUsd = it.spendUsd) },
                title = "DAILY SPEND"
            )
        }

        if (cur.spendByCategory.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "SPEND BY CATEGORY",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Categories are listed in the order they arrive, and a blank name shows as "Other".
            // The percentage is rounded to a whole number, so 33.4 reads "33%".
            cur.spendByCategory.forEach { cat ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The name takes weight(1f), which pushes the amount and percentage to the
                    // right edge.
                    Text(cat.category.ifBlank { "Other" }, color = Color(0xFFE5E7EB), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        "$" + String.format(Locale.US, "%.2f", cat.spendUsd) + " · " + String.format(Locale.US, "%.0f%%", cat.percentage),
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Shows one labelled dollar figure in the same two-decimal, Locale.US format as the Claude tile.
 * The caller's weight modifier splits the row equally between the two figures.
 */
@Composable
private fun SpendFigure(label: String, usd: Double, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = Color(0xFF9CA3AF), fontSize = 11.sp)
        Text("$" + String.format(Locale.US, "%.2f", usd), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    }
}
