/*
 * Renders the body of one provider card in Jetpack Compose from a single quota snapshot.
 * QuotaCardContent takes its inputs in the constructor, and its ColumnScope invoke extension lays
 * out a header first. When the quota is present and running, it then shows two balance tiles and
 * one card per quota group; otherwise it shows a single error line. A group with buckets draws one
 * progress bar per bucket, each with an ideal-pace marker derived from nowMs. A group without
 * buckets draws one bar for the whole group.
 */
package com.daltenor.aimon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * All four inputs are read-only and used only during composition. nowMs is passed into every
 * bucket's ideal-fraction calculation, so the whole card reflects one fixed instant instead of
 * reading the clock itself.
 */
internal class QuotaCardContent(
    private val isAgOnline: Boolean,
    private val quota: AntigravityQuota?,
    private val numberFormat: NumberFormat,
    private val nowMs: Long
) {
    /**
     * This is a member extension on ColumnScope, so it can be called only where both this instance
     * and a ColumnScope receiver are in scope. The receiver scope itself is never used: everything
     * is placed in a new Column with 20dp padding.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            // The badge falls back to a fixed label when the tier string is blank. When quota is
            // null or not running, the badge reads "Offline".
            val planLabel = if (quota != null && quota.isRunning) {
                quota.planTier.ifBlank { "Google AI Ultra" }
            } else "Offline"

            // The badge colour depends on isAgOnline, while the badge text depends on
            // quota.isRunning, so the two can disagree. For example, isAgOnline true with a null
            // quota gives a cyan badge that reads "Offline".
            ProviderCardHeader(
                title = "Google Antigravity",
                isOnline = isAgOnline,
                badgeText = planLabel,
                badgeColorKey = if (isAgOnline) "cyan" else "neutral"
            )

            Spacer(modifier = Modifier.height(16.dp))

            // This is the same condition used for planLabel. Inside this branch Kotlin smart-casts
            // quota to non-null, which is why the fields below need no safe calls.
            if (quota != null && quota.isRunning) {
                // Only the first credit entry is shown. An empty list gives an amount of 0 and a
                // minimum of 50.
                val firstCredit = quota.availableCredits.firstOrNull()
                val creditAmount = firstCredit?.creditAmount ?: 0
                val minCreditAmt = firstCredit?.minimumCreditAmountForUsage ?: 50

                val promptCredits = quota.availablePromptCredits
                val flowCredits = quota.availableFlowCredits

                // "--" appears only when the prompt balance, the flow balance and the monthly
                // prompt total are all at or below zero. With prompt 0, flow 0 and a monthly total
                // of 500, the text reads "0 / 0".
                val promptFlowStr = if (promptCredits <= 0 && flowCredits <= 0 && quota.monthlyPromptCredits <= 0) {
                    "--"
                } else {
                    "${numberFormat.format(promptCredits)} / ${numberFormat.format(flowCredits)}"
                }

                // "Monthly" is shown only when both monthly totals are at or below zero; otherwise
                // each total is divided by 1000 and given a k suffix. With integer fields the
                // division truncates, so 12500 shows as "12k" and 999 as "0k".
                val monthlyLimitStr = if (quota.monthlyPromptCredits <= 0 && quota.monthlyFlowCredits <= 0) {
                    "Monthly"
                } else {
                    "Mo: ${quota.monthlyPromptCredits / 1000}k / ${quota.monthlyFlowCredits / 1000}k"
                }

                // Two side-by-side balance surfaces (Google One AI credits + Prompt & Flow balance)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Left surface
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF181B24))
                            .border(1.dp, Color(0xFF252A37), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        // Both tiles use weight(1f) in the parent Row, so they split the width
                        // equally no matter how long their numbers are.
                        Column {
                            // The weighted Text is the only child, so it takes the whole row width
                            // and ellipsizes long titles instead of widening the tile.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Google One AI Credits",
                                    color = Color(0xFF9CA3AF),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Spacer(modifier = Modifier.height(2.dp))
                            // This subtitle shows the per-request minimum taken from the first
                            // credit entry, or the default of 50.
                            Text(
                                text = "Min $minCreditAmt / req",
                                color = Color(0xFF6B7280),
                                fontSize = 10.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The amount goes through the shared numberFormat, so grouping
                            // separators follow whatever locale that formatter was built with.
                            Text(
                                text = numberFormat.format(creditAmount),
                                color = Color(0xFF22D3EE),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }

                    // Right surface
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF181B24))
                            .border(1.dp, Color(0xFF252A37), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        // The right tile has the same layout as the left one but no wrapping Row,
                        // so its title only ellipsizes at the tile edge.
                        Column {
                            Text(
                                text = "Prompt & Flow Balance",
                                color = Color(0xFF9CA3AF),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // This subtitle carries either the placeholder "Monthly" or the
                            // truncated monthly totals computed above.
                            Text(
                                text = monthlyLimitStr,
                                color = Color(0xFF6B7280),
                                fontSize = 10.sp
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The headline is either "--" or the two formatted balances separated
                            // by a slash.
                            Text(
                                text = promptFlowStr,
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                }

                // This spacer separates the balance tiles from the per-model section heading that
                // follows.
                Spacer(modifier = Modifier.height(18.dp))

                // Model quota limits
                Text(
                    text = "MODEL QUOTA LIMITS",
                    color = Color(0xFF9CA3AF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp
                )
                Spacer(modifier = Modifier.height(8.dp))

                // A running quota with no groups skips every card and shows the notice at the end
                // of this branch instead.
                if (quota.quotaGroups.isNotEmpty()) {
                    quota.quotaGroups.forEach { group ->
                        val remainingPct = group.remainingPct.coerceIn(0.0, 100.0)
                        // The clamped percent becomes a 0–1 fraction for fillMaxWidth; for
                        // example, 37.5 gives 0.375. The second clamp keeps the value in range
                        // after the Float conversion.
                        val progressFrac = (remainingPct / 100.0).toFloat().coerceIn(0f, 1f)
                        // Both thresholds are inclusive: 20 is red, 20.5 and 50 are amber, and
                        // 50.1 is green. This colour and progressFrac are computed for every group
                        // but are used only in the no-bucket fallback below.
                        val usageColor = when {
                            remainingPct <= 20.0 -> Color(0xFFEF4444) // Critical red
                            remainingPct <= 50.0 -> Color(0xFFF59E0B) // Warning amber
                            else -> Color(0xFF10B981) // Healthy emerald
                        }

                        // One card per quota group
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFF181B24))
                                .border(1.dp, Color(0xFF252A37), RoundedCornerShape(14.dp))
                                .padding(14.dp)
                        ) {
                            Column {
                                // A blank group name falls back to a fixed placeholder, so the
                                // card title is never empty.
                                Text(
                                    text = group.groupName.ifBlank { "Quota Group" },
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // The 2dp spacer sits inside the check, so a group without a
                                // description adds no gap above the bars.
                                if (group.description.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = group.description,
                                        color = Color(0xFF9CA3AF),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }

                                // This fixed gap separates the group header from either the bucket
                                // list or the single fallback bar.
                                Spacer(modifier = Modifier.height(10.dp))

                                // When buckets exist, the group-level percent and reset time are
                                // not displayed. Each bucket instead gets its own bar, label and
                                // reset text.
                                if (group.buckets.isNotEmpty()) {
                                    // Stack buckets vertically inside each group block
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // Each bucket follows the same rules as a group: clamp to
                                        // 0–100, convert to a fraction, and choose red, amber or
                                        // green with the same inclusive thresholds.
                                        group.buckets.forEach { bucket ->
                                            val bPct = bucket.remainingPct.coerceIn(0.0, 100.0)
                                            val bFrac = (bPct / 100.0).toFloat().coerceIn(0f, 1f)
                                            val bColor = when {
                                                bPct <= 20.0 -> Color(0xFFEF4444)
                                                bPct <= 50.0 -> Color(0xFFF59E0B)
                                                else -> Color(0xFF10B981)
                                            }

                                            // The order of checks matters. A non-blank
                                            // resetTimeDisplay always wins. Without one, a clamped
                                            // value of at least 99.9 shows "Active", so 99.95
                                            // reads "Active" while 99.5 shows no text. An empty
                                            // result is hidden by the check further down.
                                            val bResetStr = if (bucket.resetTimeDisplay.isNotBlank()) {
                                                "Resets in ${bucket.resetTimeDisplay}"
                                            } else if (bPct >= 99.9) {
                                                "Active"
                                            } else ""

                                            // The fraction is computed once per bucket for this
                                            // composition, using the card's fixed nowMs. It is
                                            // handed only to drawIdealPaceMarker on the track
                                            // below and does not affect the fill width.
                                            val bIdealFrac = bucket.computeIdealRemainingFraction(nowMs)

                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clip(RoundedCornerShape(10.dp))
                                                    .background(Color(0xFF12141C))
                                                    .border(1.dp, Color(0xFF222634), RoundedCornerShape(10.dp))
                                                    .padding(10.dp)
                                            ) {
                                                Column {
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth(),
                                                        horizontalArrangement = Arrangement.SpaceBetween,
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        // A blank bucket name falls back to "Capacity".
                                                        // SpaceBetween pushes the percentage to the far
                                                        // right.
                                                        Text(
                                                            text = bucket.displayName.ifBlank { "Capacity" },
                                                            color = Color(0xFFE5E7EB),
                                                            fontWeight = FontWeight.Medium,
                                                            style = MaterialTheme.typography.bodySmall
                                                        )
                                                        // The label rounds the clamped value, so 99.6 reads
                                                        // "100%" even though the bar is slightly short of
                                                        // full. Because 99.6 is under 99.9, its reset text
                                                        // is also not "Active".
                                                        Text(
                                                            text = "${bPct.roundToInt()}%",
                                                            color = bColor,
                                                            fontWeight = FontWeight.Bold,
                                                            style = MaterialTheme.typography.bodySmall
                                                        )
                                                    }

                                                    Spacer(modifier = Modifier.height(6.dp))

                                                    // The 8dp track is clipped to rounded corners, so
                                                    // the coloured fill inside is trimmed to the same
                                                    // shape. The ideal-pace marker is drawn through this
                                                    // track's modifier.
                                                    Box(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .height(8.dp)
                                                            .clip(RoundedCornerShape(4.dp))
                                                            .background(Color(0xFF27272A))
                                                            .drawIdealPaceMarker(bIdealFrac)
                                                    ) {
                                                        // The fill takes the bFrac share of the track width;
                                                        // for example, 0.42 fills 42% from the start edge.
                                                        Box(
                                                            modifier = Modifier
                                                                .fillMaxHeight()
                                                                .fillMaxWidth(bFrac)
                                                                .background(bColor)
                                                        )
                                                    }

                                                    Spacer(modifier = Modifier.height(6.dp))

                                                    Row(
                                                        modifier = Modifier.fillMaxWidth(),
                                                        horizontalArrangement = Arrangement.SpaceBetween,
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        // The window badge is always composed, even when
                                                        // windowBadge is blank, which keeps the reset text
                                                        // anchored at the right edge.
                                                        Box(
                                                            modifier = Modifier
                                                                .background(Color(0xFF1E2230), RoundedCornerShape(6.dp))
                                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                                        ) {
                                                            Text(
                                                                text = bucket.windowBadge,
                                                                color = Color(0xFF9CA3AF),
                                                                fontSize = 10.sp,
                                                                fontWeight = FontWeight.SemiBold
                                                            )
                                                        }
                                                        // An empty bResetStr emits nothing, so only the
                                                        // badge appears on the left.
                                                        if (bResetStr.isNotBlank()) {
                                                            Text(
                                                                text = bResetStr,
                                                                color = Color(0xFF9CA3AF),
                                                                fontSize = 11.sp
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Single Group Progress (Fallback when no buckets provided)
                                    Column {
                                        // This fallback mirrors the bucket layout but uses the
                                        // group-level values computed at the top of the loop.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            Text(
                                                text = "Remaining",
                                                color = Color(0xFFE5E7EB),
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                            // The percent rounds the clamped group value, so 49.5
                                            // shows as "50%" in amber, matching the inclusive 50
                                            // threshold.
                                            Text(
                                                text = "${remainingPct.roundToInt()}%",
                                                color = usageColor,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }

                                        Spacer(modifier = Modifier.height(6.dp))

                                        // Unlike the bucket track, this bar has no ideal-pace
                                        // marker because the group has no bucket to compute one
                                        // from.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(8.dp)
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(Color(0xFF27272A))
                                        ) {
                                            // The fill width comes from progressFrac, so a group
                                            // at 75% fills three quarters of the track in green.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxHeight()
                                                    .fillMaxWidth(progressFrac)
                                                    .background(usageColor)
                                            )
                                        }

                                        // The group's reset string is shown unchanged after a
                                        // fixed prefix, and a blank value omits both the spacer
                                        // and the text.
                                        if (group.resetTime.isNotBlank()) {
                                            Spacer(modifier = Modifier.height(4.dp))
                                            Text(
                                                text = "Resets in ${group.resetTime}",
                                                color = Color(0xFF9CA3AF),
                                                fontSize = 11.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // This notice appears only when the quota is running but reports no groups.
                    Text(
                        text = "No quota groups reported",
                        color = Color(0xFF9CA3AF),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // Server offline or process missing error zone
                val errMsg = quota?.errorMessage?.takeIf { it.isNotBlank() } ?: "Antigravity process not running"
                // This branch runs when quota is null or not running. A null or blank errorMessage
                // falls back to the fixed "process not running" text, so the error zone is never
                // empty.
                Text(
                    text = errMsg,
                    color = Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
