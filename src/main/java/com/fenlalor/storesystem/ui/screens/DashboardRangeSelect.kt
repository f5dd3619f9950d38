/*
 * Click handler that sets the shared day-range state to this option's fixed day count.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DashboardRangeSelect(
    private val days: Int,
    private val rangeDays: MutableIntState
) : () -> Unit {
    override fun invoke() {
        rangeDays.intValue = days
    }
}
