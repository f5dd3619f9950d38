/*
 * A click handler that, when invoked, stores emp in editingEmp, replacing any employee that was
 * already being edited.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.EmployeeItem

internal class SetEditingEmployee(private val emp: EmployeeItem, private val editingEmp: MutableState<EmployeeItem?>): () -> Unit {
    override fun invoke() { editingEmp.value = emp }
}
