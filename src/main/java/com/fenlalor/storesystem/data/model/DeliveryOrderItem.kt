/*
 * Holds one delivery order as an immutable value: customer, courier and tracking details, amounts
 * as Double, and dates as plain strings.
 */
package com.fenlalor.storesystem.data.model

/**
 * All fields have defaults, so DeliveryOrderItem() yields id 0, blank text, zero amounts and a
 * preset Arabic status; total is stored, not derived from subtotal and shippingFee.
 */
data class DeliveryOrderItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val orderNo: String = "",
    val customerName: String = "",
    val phone: String = "",
    val address: String = "",
    val city: String = "",
    val itemsSummary: String = "",
    val courierName: String = "",
    val trackingNo: String = "",
    val subtotal: Double = 0.0,
    val shippingFee: Double = 0.0,
    val total: Double = 0.0,
    val status: String = "جديد",
    val orderDate: String = "",
    val deliveredDate: String = "",
    val notes: String = "",
    val currentLocation: String = "",
    val courierPhone: String = "",
    val etaDate: String = "",
    val courierCommission: Double = 0.0,
    val deliveredByCourier: String = ""
)
