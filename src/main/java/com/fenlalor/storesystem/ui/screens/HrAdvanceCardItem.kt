/*
 * Draws the employee advance at a list index as a FenlalorCard tinted by whether it is settled,
 * with HrScreenAdvanceCard supplying the card body.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.EmployeeAdvanceItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

internal class HrAdvanceCardItem(private val items: List<EmployeeAdvanceItem>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val advance = items[index]
        // Settled advances get Emerald at alpha 0.35; unsettled ones get Amber at the stronger
        // alpha 0.45.
        FenlalorCard(containerColor = if (advance.isSettled) FenlalorColors.Emerald.copy(alpha = 0.35f) else FenlalorColors.Amber.copy(alpha = 0.45f), content = HrScreenAdvanceCard(advance))
    }
}
