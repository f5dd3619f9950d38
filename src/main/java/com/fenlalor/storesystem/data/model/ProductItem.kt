package com.fenlalor.storesystem.data.model

/**
 * priceForTier matches the two tier labels exactly, and any other string gets sellPrice. A
 * negative tier price also falls back, so wholesale -1 with sell 10 gives 10.
 */
data class ProductItem(
    val id: Long = 0,
    val syncUid: String = "",
    val name: String = "",
    val barcode: String = "",
    val imei: String = "",
    val buyPrice: Double = 0.0,
    val sellPrice: Double = 0.0,
    val halfWholesalePrice: Double = 0.0,   // السعر النصف جملة — 0 يعني غير محدد (= سعر المفرق)
    val wholesalePrice: Double = 0.0,       // سعر الجملة — 0 يعني غير محدد (= سعر المفرق)
    val quantity: Double = 0.0,
    val minStock: Double = 5.0,
    val category: String = ""
) {
    /**
     * يُرجع السعر المناسب حسب نوع الزبون.
     * - مفرق  → سعر المفرق (sellPrice)
     * - نص جملة → سعر نص الجملة إن وُجد، وإلا سعر المفرق
     * - جملة  → سعر الجملة إن وُجد، وإلا سعر المفرق
     */
    fun priceForTier(tier: String): Double = when (tier) {
        "نص جملة" -> halfWholesalePrice.takeIf { it > 0 } ?: sellPrice
        "جملة"    -> wholesalePrice.takeIf { it > 0 }    ?: sellPrice
        else      -> sellPrice
    }
}
