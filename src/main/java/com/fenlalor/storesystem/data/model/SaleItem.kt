/*
 * Holds one sale as an immutable value; every field has a default, so callers may set only the
 * fields they know.
 */
package com.fenlalor.storesystem.data.model

/**
 * Quantity defaults to 1.0, not 0, and all money fields are Doubles.
 */
data class SaleItem(
    val id: Long = 0,
    val syncUid: String = "",
    val saleDate: String = "",
    val total: Double = 0.0,
    val discount: Double = 0.0,
    val productName: String = "",
    val buyCost: Double = 0.0,
    val quantity: Double = 1.0,
    val paymentMethod: String = "كاش",
    val cashReceived: Double = 0.0,
    val cashChange: Double = 0.0,
    val promoCode: String = "",
    val pointsUsed: Int = 0,
    val pointsEarned: Int = 0,
    val splitDetails: String = "", // تفاصيل التقسيم
    val notes: String = "",
    val createdBy: String = ""
)
