package com.fenlalor.storesystem.data.model

// ─── Product Serial ───────────────────────────────────────────────────────────

data class ProductSerialItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val productId: Long = 0L,
    val productSyncUid: String = "",
    val productName: String = "",
    val serialNumber: String = "",
    val status: String = "متاح",
    val warrantyMonths: Int = 12,
    val warrantyEnd: String = "",      // تاريخ انتهاء الضمان
    val notes: String = ""
)
