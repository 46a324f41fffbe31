package com.daltenor.aimon

import org.junit.Assert.assertEquals
import org.junit.Test

/** The formatting rules the quota cards show their numbers with. */
class AimonModelsTest {
    @Test
    fun durationsTokensAndDatesReadAsTheCardsShowThem() {
        assertEquals(listOf("1d 1h", "1h 2m", "5m", "42s", "--"), listOf(90061L, 3725L, 300L, 42L, 0L).map { formatDurationSeconds(it, "--") })
        assertEquals(listOf("0", "999", "1.5K", "2.35M", "3.00B"), listOf(-5L, 999L, 1_500L, 2_345_678L, 3_000_000_000L).map { formatClaudeTokens(it) })
        assertEquals("2027-01-01", formatIsoDateShort(" 2027-01-01T00:00:00Z "))
        val now = java.time.Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()
        // A bare date is UTC midnight and part days round up.
        assertEquals("16 days left", computeDaysRemaining("2027-01-01", now))
        assertEquals("1 days left", computeDaysRemaining("2026-12-16T12:00:00.001Z", now))
        assertEquals("Reset pending", computeDaysRemaining("2026-12-16T12:00:00Z", now))
        assertEquals("--", computeDaysRemaining("soon", now))
    }
}
