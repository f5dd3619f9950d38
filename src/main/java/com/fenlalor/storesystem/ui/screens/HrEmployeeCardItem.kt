/*
 * Draws one employee row as a clickable FenlalorCard. The EmployeeItem at the index drives both
 * parts: SetEditingEmployee builds the click handler from it and the editing state, and
 * HrScreenEmployeeCard receives it along with the coroutine scope, repository, context and payroll
 * state.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

internal class HrEmployeeCardItem(private val items: List<EmployeeItem>, private val editingEmpDelegate: MutableState<EmployeeItem?>, private val coroutineScope: CoroutineScope, private val erp: StoreErpRepository, private val context: Context, private val payrollEmpDelegate: MutableState<EmployeeItem?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val emp = items[index]
        // Because remember is keyed on emp, one click handler is reused across recompositions and
        // is built again only when a different employee appears at this index.
        FenlalorCard(modifier = Modifier.clickable(onClick = remember(emp) { SetEditingEmployee(emp, editingEmpDelegate) }), content = HrScreenEmployeeCard(emp, coroutineScope, erp, context, payrollEmpDelegate))
    }
}
