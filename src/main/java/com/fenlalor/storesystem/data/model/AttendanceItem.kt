/*
 * Holds one employee's attendance record: in and out times, lateness flag and minutes, notes and
 * location.
 */
package com.fenlalor.storesystem.data.model

/**
 * All times are plain strings rather than date types.
 */
data class AttendanceItem(
    val id: Long = 0, val syncUid: String = "", val empId: Long = 0,
    val empSyncUid: String = "", val empName: String = "",
    val inTime: String = "", val outTime: String = "", val notes: String = "",
    val isLate        : Boolean = false,
    val lateMinutes   : Int     = 0,
    val location      : String  = ""
)
