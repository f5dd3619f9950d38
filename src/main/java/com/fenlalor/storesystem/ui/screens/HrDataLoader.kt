/*
 * Fills four Compose states from the ERP repository, so any screen that reads them recomposes with
 * the new HR lists once load finishes.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.AttendanceItem
import com.fenlalor.storesystem.data.model.EmployeeAdvanceItem
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.PayrollItem

/** Loads all HR data (employees, attendance, advances, payrolls). */
internal class HrDataLoader(
    private val erp: StoreErpRepository,
    private val employees: MutableState<List<EmployeeItem>>,
    private val attendance: MutableState<List<AttendanceItem>>,
    private val advances: MutableState<List<EmployeeAdvanceItem>>,
    private val payrolls: MutableState<List<PayrollItem>>,
) {
    /**
     * The four reads run one after another on the calling thread. Each state is replaced as soon
     * as its own read returns, so a failure partway through leaves the earlier states updated and
     * the later ones unchanged.
     */
    fun load() {
        employees.value = erp.getEmployees()
        attendance.value = erp.getAttendance()
        advances.value = erp.getEmployeeAdvances()
        payrolls.value = erp.getPayrolls()
    }
}
