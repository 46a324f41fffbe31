/*
 * Builds the body of the Claude Code provider card in Compose from one ClaudeUsage snapshot and
 * the account chosen as primary. The header is always drawn. Three early exits follow, in order:
 * collection disabled, no primary account, then an account with no data. Otherwise the card stacks
 * a spend summary, four stat tiles, per-model cost bars, a daily chart, the remaining accounts and
 * a pricing footnote. nowMs feeds only the ideal-pace marker, and numberFormat only the message
 * count. The other-accounts list skips the first entry of claude.accounts, so it lines up with the
 * rest only when primaryAccount is that first entry.
 */
package com.daltenor.aimon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.collections.take
import kotlin.collections.drop
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * isClaudeOnline decides the badge colour and the header's online state. tierBadgeStyle is read
 * only while online. A null claude takes the same path as disabled collection. The function has no
 * state of its own and redraws entirely from its arguments, so a new nowMs is the only thing that
 * moves the pace marker.
 */
@Composable
internal fun ClaudeCardContent(
    isClaudeOnline: Boolean,
    tierBadgeText: String,
    tierBadgeStyle: String,
    claude: ClaudeUsage?,
    primaryAccount: ClaudeAccount?,
    nowMs: Long,
    numberFormat: NumberFormat,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // When offline the badge always uses the "neutral" colour key, whatever tierBadgeStyle
        // holds, while the badge text still shows tierBadgeText.
        ProviderCardHeader(
            title = "Claude Code",
            isOnline = isClaudeOnline,
            badgeText = tierBadgeText,
            badgeColorKey = if (isClaudeOnline) tierBadgeStyle else "neutral",
        )

        Spacer(Modifier.height(16.dp))

        // return@Column leaves only the Column lambda, so the header and spacer above stay
        // visible. After this check Kotlin smart-casts claude to non-null, which the later reads
        // of claude.accounts and claude.pricing rely on.
        if (claude == null || !claude.enabled) {
            Text(
                text = "Claude usage collection is disabled.",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }

        // Copying the parameter into a local val gives the non-null smart cast used by every later
        // account read.
        val account = primaryAccount
        if (account == null) {
            Text(
                text = "No Claude accounts are configured.",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }

        // An account with no data stops here, so the tiles never show a row of zeros for it.
        if (!account.hasData) {
            Text(
                text = "No Claude Code usage found",
                color = Color(0xFF9CA3AF),
                style = MaterialTheme.typography.bodyMedium,
            )
            return@Column
        }

        // A zero or negative windowDays falls back to 30. For example, windowDays 0 gives the
        // labels "Last 30 d" and "(30 d)". The value changes only labels, never a cost figure.
        val days = account.windowDays.takeIf { it > 0 } ?: 30
        // Any one of the three conditions selects the cycle layout. For example, with no cycle
        // configured and a limit of 0 but a cycle estimate of 12.5, the cycle layout is still
        // chosen. A null cycle counts as an estimate of 0.
        val hasCycleData = account.cycleConfigured ||
            account.spendLimitUsd > 0.0 ||
            (account.cycle?.estCostUsd ?: 0.0) > 0.0
        // Summary box: cycle spend against the limit, or rolling-window spend when no cycle is known.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF181B24))
                .border(1.dp, Color(0xFF252A37), RoundedCornerShape(12.dp))
                .padding(14.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (hasCycleData) {
                    // A cycle cost of zero or less falls back to the rolling-window cost. For
                    // example, cycleCostUsd 0 with windowCostUsd 42.10 shows $42.10 as this
                    // cycle's spend.
                    val cycleSpendForBar = if (account.cycleCostUsd > 0.0) {
                        account.cycleCostUsd
                    } else {
                        account.windowCostUsd
                    }
                    val subscriptionLimit = account.spendLimitUsd
                    // A positive precomputed estPctOfLimit wins. Otherwise the percentage is
                    // derived from spend and limit, for example 30 / 100 * 100 = 30.0. With no
                    // limit the percentage is 0.
                    val pctOfLimit = when {
                        account.estPctOfLimit > 0.0 -> account.estPctOfLimit
                        subscriptionLimit > 0 -> (cycleSpendForBar / subscriptionLimit * 100.0)
                        else -> 0.0
                    }
                    // Only the bar fraction is clamped, because fillMaxWidth needs a value from 0
                    // to 1. A 130% figure draws a full bar, but the label below still reads
                    // 130.0%.
                    val progress = (pctOfLimit.coerceIn(0.0, 100.0) / 100.0).toFloat()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${account.valueLabel} this cycle",
                            color = Color(0xFF9CA3AF),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // With spend 42.5 and limit 100 this reads "$42.50 / $100.00". Locale.US
                        // keeps the decimal point a dot whatever the device locale is.
                        Text(
                            text = if (subscriptionLimit > 0) {
                                "$" + String.format(
                                    Locale.US,
                                    "%.2f / $%.2f",
                                    cycleSpendForBar,
                                    subscriptionLimit,
                                )
                            } else {
                                "$" + String.format(Locale.US, "%.2f", cycleSpendForBar)
                            },
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // The bar, and the marker drawn on it, appear only when a positive limit
                    // exists to measure against.
                    if (subscriptionLimit > 0) {
                        Spacer(Modifier.height(8.dp))
                        // Position of the ideal-pace marker on the progress bar.
                        val idealFraction = account.computeIdealUsedFraction(nowMs)
                        // The outer box is the grey track. The marker modifier comes after clip
                        // and background in the chain, and the filled bar is drawn as a child box
                        // on top.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFF27272A))
                                .drawIdealPaceMarker(idealFraction),
                        ) {
                            // The fill's width is the progress fraction of the track width. For
                            // example, progress 0.25 fills a quarter of it.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(progress)
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(
                                                Color(0xFFF59E0B),
                                                Color(0xFFEC4899),
                                            ),
                                        ),
                                    ),
                            )
                        }
                    }

                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The reset line appears whenever the cycle layout is chosen, even with no
                        // limit set.
                        Text(
                            text = "Cycle resets ${formatIsoDateShort(account.cycleResetIso)}",
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp,
                        )
                        if (subscriptionLimit > 0) {
                            // %% prints a literal percent sign. This uses the unclamped
                            // percentage, so 42.345 shows as "42.3% of limit".
                            Text(
                                text = String.format(Locale.US, "%.1f%% of limit", pctOfLimit),
                                color = Color(0xFFFBBF24),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                } else {
                    // This is the fallback when there is no cycle information: rolling-window
                    // spend labelled with the day count, for example "(30 d)".
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${account.valueLabel} ($days d)",
                            color = Color(0xFF9CA3AF),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = "$" + String.format(Locale.US, "%.2f", account.windowCostUsd),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // A null window shows 0 messages. The number is grouped by the numberFormat
                    // the caller passes in.
                    Text(
                        text = "${numberFormat.format(account.window?.messages ?: 0L)} messages",
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Stat tiles: rolling-window spend and tokens, plus today's snapshot.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes its cost from an account field and its tokens from a
                // sub-snapshot. A null sub-snapshot shows 0 tokens beside a cost that may be
                // non-zero.
                ClaudeWindowTile(
                    label = "Last 5 h",
                    costUsd = account.cost5h,
                    tokens = account.last5h?.totalTokens ?: 0L,
                    modifier = Modifier.weight(1f),
                )
                ClaudeWindowTile(
                    label = "Last 7 d",
                    costUsd = account.cost7d,
                    tokens = account.last7d?.totalTokens ?: 0L,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike the other tiles, a null window falls back to the account's totalTokens
                // instead of 0.
                ClaudeWindowTile(
                    label = "Last $days d",
                    costUsd = account.windowCostUsd,
                    tokens = account.window?.totalTokens ?: account.totalTokens,
                    modifier = Modifier.weight(1f),
                )
                // The tile is labelled UTC, the same zone the pricing date in the footnote uses.
                ClaudeWindowTile(
                    label = "Today (UTC)",
                    costUsd = account.todayCostUsd,
                    tokens = account.today?.totalTokens ?: 0L,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Per-model estimated cost breakdown.
        if (account.models.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "EST. COST BY MODEL",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
            Spacer(Modifier.height(8.dp))
            // take(6) keeps the first six models in the order given, without sorting. The 0.01
            // floor on maxCost prevents division by zero. For example, when every cost is 0,
            // maxCost becomes 0.01.
            val models = account.models.take(6)
            val maxCost = max(models.maxOfOrNull { it.estCostUsd } ?: 0.0, 0.01)
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                models.forEach { model ->
                    val ratio = (model.estCostUsd / maxCost).coerceIn(0.01, 1.0).toFloat()
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) lets a long model name shrink and end in an ellipsis,
                            // while the cost and token text keeps its full width.
                            Text(
                                text = model.model,
                                color = Color(0xFFE5E7EB),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.width(8.dp))
                            // The text joins the two-decimal cost with formatClaudeTokens'
                            // rendering of the token count, for example "$2.00 · " followed by
                            // that string.
                            Text(
                                text = "$" + String.format(Locale.US, "%.2f", model.estCostUsd) +
                                    " · " + formatClaudeTokens(model.totalTokens),
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFF27272A)),
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(ratio)
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(
                                                Color(0xFFF59E0B),
                                                Color(0xFFEC4899),
                                            ),
                                        ),
                                    ),
                            )
                        }
                    }
                }
            }
        }

        // The chart is skipped entirely when there are no daily entries.
        if (account.daily.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            ClaudeDailyCostChart(days = account.daily)
        }

        // Account breakdown if more than one Claude account
        val otherAccounts = if (claude.accounts.size > 1) claude.accounts.drop(1) else emptyList()
        // The size check and drop(1) mean a single-account usage shows no heading at all.
        if (otherAccounts.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "OTHER ACCOUNTS",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
            Spacer(Modifier.height(6.dp))
            otherAccounts.forEach { other ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each row is labelled by name and displayTierName.
                    Text(
                        text = "${other.name} (${other.displayTierName})",
                        color = Color(0xFFE5E7EB),
                        fontSize = 12.sp,
                    )
                    // Other accounts show rolling-window cost and total tokens, never cycle
                    // figures.
                    Text(
                        text = "$" + String.format(Locale.US, "%.2f", other.windowCostUsd) +
                            " · " + formatClaudeTokens(other.totalTokens),
                        color = Color(0xFF9CA3AF),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // fetchedAtEpoch is read as epoch seconds. A null pricing or a value of 0 leaves the label
        // empty, and a positive value renders as an ISO yyyy-MM-dd date in UTC.
        val asOf = claude.pricing?.fetchedAtEpoch ?: 0L
        val asOfLabel = if (asOf > 0L) {
            val date = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(asOf))
            " Prices as of $date."
        } else {
            ""
        }
        // asOfLabel starts with a space, so it joins the sentence cleanly or adds nothing when
        // empty.
        Text(
            text = "Estimates from Claude Code transcripts on this host at list prices; they can differ from the billing page.$asOfLabel",
            color = Color(0xFF6B7280),
            fontSize = 11.sp,
        )
    }
}
