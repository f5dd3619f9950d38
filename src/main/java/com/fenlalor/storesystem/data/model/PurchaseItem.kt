package com.fenlalor.storesystem.data.model

// سجل فاتورة المشتريات (Header)

data class PurchaseItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val supplierId: Long = 0L,
    val supplierSyncUid: String = "",
    val supplierName: String = "",
    val purchaseDate: String = "",
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val notes: String = "",
    val status: String = "مكتمل"
)
