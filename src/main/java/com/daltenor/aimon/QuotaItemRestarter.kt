/*
 * Keeps one quota item's arguments and, when invoked with a composer, passes them unchanged to
 * recomposeQuotaItem along with the caller's flag.
 */
package com.daltenor.aimon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class QuotaItemRestarter(
    val text: String,
    val amount: Double,
    val limit: Long,
    val modifier: Modifier,
    val changed: Int,
    val changedOther: Int
) : Function2<Composer, Int, Any?> {

    // Restarts the captured composable with its original arguments
    override fun invoke(composer: Composer, changedArg: Int): Any? {
        // Only changedArg varies between calls.
        return recomposeQuotaItem(text, amount, limit, modifier, changed, changedOther, composer, changedArg)
    }
}
