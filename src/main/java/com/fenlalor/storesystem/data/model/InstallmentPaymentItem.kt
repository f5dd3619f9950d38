/*
 * Holds one scheduled payment within an installment plan, linked to its parent plan by both a
 * numeric id and a sync string.
 */
package com.fenlalor.storesystem.data.model

/**
 * Every field has a default, so an empty row builds without arguments; paidAmount is kept apart
 * from amount to allow partial payment.
 */
data class InstallmentPaymentItem(
    val id: Long = 0,
    val syncUid       : String = "",
    val instId        : Long   = 0,
    val instSyncUid   : String = "",
    val dueDate       : String = "",    // موعد الاستحقاق
    val amount        : Double = 0.0,   // المبلغ المستحق
    val paidAmount    : Double = 0.0,   // المدفوع فعلياً
    val paidDate      : String = "",    // تاريخ السداد
    val status        : String = "مستحق",
    val notes         : String = ""
)
