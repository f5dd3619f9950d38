/*
 * Promo code record holding discount type and value, minimum total, active flag and use count.
 */
package com.fenlalor.storesystem.data.model

data class PromoCodeItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val code: String = "",
    val discType: String = "نسبة",
    val discValue: Double = 0.0,
    val minTotal: Double = 0.0,
    val isActive: Boolean = true,
    val uses: Int = 0
)
