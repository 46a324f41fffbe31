/*
 * Turns raw seconds and token counts into short display strings and derives reset countdowns and
 * cycle progress from ISO-8601 reset timestamps. The two date helpers accept either a full instant
 * (text containing 'T') or a bare date, which they read as midnight UTC. On blank or unparseable
 * input they return "--" or null rather than throwing. The current time defaults to
 * System.currentTimeMillis() but can be passed in.
 */
package com.daltenor.aimon

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.ceil

/**
 * Picks the largest unit and one smaller unit, e.g. 90061 s gives 25 h, so "1d 1h"; 3700 s gives
 * "1h 1m"; 59 s gives "59s". Zero or negative input returns fallback.
 */
internal fun formatDurationSeconds(seconds: Long, fallback: String = ""): String {
    if (seconds <= 0) return fallback
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    return when {
        // From 24 hours upward the minutes are dropped.
        hours >= 24 -> "${hours / 24}d ${hours % 24}h"
        hours > 0 -> "${hours}h ${minutes}m"
        minutes > 0 -> "${minutes}m"
        else -> "${seconds}s"
    }
}

internal fun formatClaudeTokens(tokens: Long): String {
    // Negative counts display as 0.
    val value = tokens.coerceAtLeast(0L)
    return when {
        value < 1_000L -> value.toString()
        // Locale.US keeps '.' as the decimal separator whatever the device locale, e.g. 1500 gives
        // "1.5K".
        value < 1_000_000L -> String.format(Locale.US, "%.1fK", value / 1_000.0)
        value < 1_000_000_000L -> String.format(Locale.US, "%.2fM", value / 1_000_000.0)
        else -> String.format(Locale.US, "%.2fB", value / 1_000_000_000.0)
    }
}

/** Calendar date prefix of an ISO-8601 timestamp. */
internal fun formatIsoDateShort(iso: String): String {
    val trimmed = iso.trim()
    if (trimmed.isEmpty()) return "--"
    // Only a 'T' after position 0 cuts the text; without one the trimmed input is returned whole.
    val t = trimmed.indexOf('T')
    return if (t > 0) trimmed.substring(0, t) else trimmed
}

/** Calendar days until [iso] from [nowEpochMs] (rounded up). */
internal fun computeDaysRemaining(iso: String, nowEpochMs: Long = System.currentTimeMillis()): String {
    val trimmed = iso.trim()
    if (trimmed.isEmpty()) return "--"
    return try {
        val resetMs = if ('T' in trimmed) {
            Instant.parse(trimmed).toEpochMilli()
        } else {
            LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        // Rounds up, so 1.2 days left shows "2 days left"; zero or negative days show "Reset
        // pending".
        val days = ceil((resetMs - nowEpochMs) / 86_400_000.0).toInt()
        if (days > 0) "$days days left" else "Reset pending"
    } catch (_: Exception) {
        "--"
    }
}

/**
 * Fraction of the cycle window that has elapsed at [nowEpochMs] (0f..1f), or null when
 * [nowEpochMs] lies outside the window.
 * Uses [fromEpochSec] when provided; otherwise one month before [cycleResetIso].
 */
internal fun computeCycleIdealUsedFraction(
    cycleResetIso: String,
    fromEpochSec: Long = 0L,
    nowEpochMs: Long = System.currentTimeMillis(),
): Float? {
    val trimmed = cycleResetIso.trim()
    if (trimmed.isEmpty()) return null
    return try {
        val resetInstant = if ('T' in trimmed) {
            Instant.parse(trimmed)
        } else {
            LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant()
        }
        val resetMs = resetInstant.toEpochMilli()
        val startMs = when {
            // fromEpochSec counts only when positive and earlier than the reset, otherwise the
            // window starts one calendar month before the reset.
            fromEpochSec > 0L && fromEpochSec * 1000L < resetMs ->
                fromEpochSec * 1000L
            else -> resetInstant.atZone(ZoneOffset.UTC).minusMonths(1).toInstant().toEpochMilli()
        }
        val elapsedMs = nowEpochMs - startMs
        val windowMs = resetMs - startMs
        // E.g. a 30-day window with 15 days elapsed gives 0.5; a time before the start or after
        // the reset gives null.
        if (windowMs > 0L && nowEpochMs >= startMs && nowEpochMs <= resetMs) {
            (elapsedMs.toDouble() / windowMs).coerceIn(0.0, 1.0).toFloat()
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }
}
