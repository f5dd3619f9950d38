package com.fenlalor.storesystem.data.model

// ════════════════════════════════════════════════════════════
//  أجهزة مستعملة
// ════════════════════════════════════════════════════════════
data class UsedDeviceItem(
    val id: Long = 0,
    val syncUid: String = "",
    val buyDate: String = "",
    val sellerName: String = "",
    val sellerPhone: String = "",
    val nationalId: String = "",
    val deviceModel: String = "",
    val imei: String = "",
    val condition: String = "\u0645\u0645\u062a\u0627\u0632\u0629",
    val details: String = "",
    val buyPrice: Double = 0.0,
    val sellPrice: Double = 0.0,
    val payMode: String = "\u0645\u0646 \u0627\u0644\u062e\u0632\u0646\u0629",
    val status: String = "\u0645\u062a\u0627\u062d",
    val notes: String = ""
)
