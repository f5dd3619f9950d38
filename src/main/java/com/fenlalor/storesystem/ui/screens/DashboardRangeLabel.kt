/*
 * Shows a range label whose weight follows the shared day-range state: bold when that state equals
 * this label's day count.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

/** Range label, bold while its range is the active one. */
internal class DashboardRangeLabel(
    private val lbl: String,
    private val days: Int,
    private val rangeDays: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // Reading intValue here makes the label recompose when the range changes.
        val isActive = rangeDays.intValue == days
        Text(
            lbl,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
        )
    }
}
