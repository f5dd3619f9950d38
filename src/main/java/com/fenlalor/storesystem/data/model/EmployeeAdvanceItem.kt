/*
 * Immutable record of one employee advance, linked to its employee by both numeric id and sync
 * UID, with a flag for whether it is settled.
 */
package com.fenlalor.storesystem.data.model

data class EmployeeAdvanceItem(
    val id: Long = 0, val syncUid: String = "",
    val empId: Long = 0, val empSyncUid: String = "",
    val empName: String = "", val advType: String = "سلفة",
    val amount: Double = 0.0, val advDate: String = "",
    val notes: String = "", val isSettled: Boolean = false
)
