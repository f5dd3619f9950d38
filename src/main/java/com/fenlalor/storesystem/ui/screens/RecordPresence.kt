/*
 * Records attendance for emp by passing true to the repository's recordAttendance.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem

internal class RecordPresence(private val erp: StoreErpRepository, private val emp: EmployeeItem) {
    suspend fun execute() { erp.recordAttendance(emp, true) }
}
