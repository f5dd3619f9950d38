package com.fenlalor.storesystem.data.model

// ===================== المرتبات =====================
data class PayrollItem(
    val id: Long = 0,
    val syncUid: String = "",
    val empId: Long = 0,
    val empSyncUid: String = "",    // sync_uid الموظف
    val empName: String = "",
    val payMonth: String = "",
    val basicSalary: Double = 0.0,
    val deductions: Double = 0.0,
    val bonus: Double = 0.0,
    val netPay: Double = 0.0,
    val payDate: String = "",
    val notes: String = ""
)
