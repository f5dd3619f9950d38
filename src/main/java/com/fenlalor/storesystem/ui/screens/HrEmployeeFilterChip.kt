/*
 * Draws one filter chip for the employee at a list index, selected when its id matches the shared
 * picked-employee state, with clicks passed to hrToggleEmployeeFilter.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenlalor.storesystem.data.model.EmployeeItem

internal class HrEmployeeFilterChip(
    private val items: List<EmployeeItem>,
    private val pickedEmpState: MutableState<EmployeeItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i]
        FilterChip(
            selected = pickedEmpState.value?.id == e.id,
            onClick = remember(e) { { hrToggleEmployeeFilter(e, pickedEmpState) } },
            label = { HrEmployeeFilterLabel(e) },
        )
    }
}
