/*
 * Records attendance for emp by passing false to the repository's recordAttendance.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem

internal class RecordAbsence(private val erp: StoreErpRepository, private val emp: EmployeeItem) {
    suspend fun execute() { erp.recordAttendance(emp, false) }
}
