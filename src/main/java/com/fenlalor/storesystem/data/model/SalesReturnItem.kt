/*
 * Holds one sales return as an immutable value; all fields have defaults, so originalSaleId is 0
 * unless a sale is given.
 */
package com.fenlalor.storesystem.data.model

data class SalesReturnItem(
    val id: Long = 0,
    val syncUid: String = "",
    val returnDate: String = "",
    val customerName: String = "",
    val refundType: String = "نقدي",
    val total: Double = 0.0,
    val notes: String = "",
    val originalSaleId: Long = 0 // ربط بالفاتورة الأصلية اختياري
)
