/*
 * Holds one repair job's customer, device, charge, technician, date and warranty details, and
 * derives the shop's net profit from its three money fields.
 */
package com.fenlalor.storesystem.data.model

/**
 * Every field has a default, so a record can be built from any subset of values.
 */
data class MaintenanceItem(
    val id            : Long   = 0,
    val syncUid       : String = "",
    val customerName  : String = "",
    val phone         : String = "",
    val deviceModel   : String = "",
    val fault         : String = "",
    val cost          : Double = 0.0,
    val partsCost     : Double = 0.0,
    val techCommission: Double = 0.0,
    val status        : String = "استلام - قيد الفحص",
    val priority      : String = "عادي",
    val imei          : String = "",
    val technicianName : String = "",
    val technicianPhone: String = "",
    val receivedDate   : String = "",   // تاريخ الاستلام
    val deliveredDate  : String = "",   // تاريخ التسليم الفعلي
    val checklistText  : String = "",
    val warrantyDays   : Int    = 0,    // أيام الضمان
    val sparePartsNotes: String = "",   // قطع الغيار المطلوبة (نص حر)
    val kind          : String = "mobile"
) {
    /**
     * Subtracts parts cost and technician commission from the charge and clamps at zero, so a loss
     * reads as 0: cost 100, parts 60, commission 50 gives -10, reported as 0.0.
     */
    val netProfit: Double get() = (cost - partsCost - techCommission).coerceAtLeast(0.0)
}
