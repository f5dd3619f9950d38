/*
 * Immutable record of one supplier payment, linking the supplier by numeric id and sync uid; every
 * field defaults to zero or empty.
 */
package com.fenlalor.storesystem.data.model

data class SupplierPaymentItem(
    val id: Long = 0L, val syncUid: String = "", val supplierId: Long = 0L,
    val supplierSyncUid: String = "", val supplierName: String = "",
    val amount: Double = 0.0, val payDate: String = "", val notes: String = ""
)
