/*
 * Draws one payroll row: takes the PayrollItem at the given index and passes the
 * HrScreenPayrollCard built from it as FenlalorCard content; an index outside items throws.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.PayrollItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

internal class HrPayrollCardItem(private val items: List<PayrollItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val slip = items[index]
        FenlalorCard(content = HrScreenPayrollCard(slip))
    }
}
