/*
 * Immutable employee profile holding pay, start time, role and permission text, with a default for
 * every field, so EmployeeItem() gives an active record with blank text and zero pay.
 */
package com.fenlalor.storesystem.data.model

data class EmployeeItem(
    val id: Long = 0, val syncUid: String = "",
    val empName: String = "", val username: String = "", val phone: String = "",
    val role: String = "", val salary: Double = 0.0, val commRate: Double = 0.0,
    val workStartTime: String = "09:00", val department: String = "",
    val cashierPermissions: String = "",
    val maintenancePermissions: String = "",
    val isActive: Boolean = true
)
