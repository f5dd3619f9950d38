/*
 * One sale line, tied to its sale and product by local id and sync uid.
 */
package com.fenlalor.storesystem.data.model

/**
 * Total price is stored as given, not derived from quantity and price.
 */
data class SaleDetailItem(
    val id: Long = 0L,
	val syncUid: String = "",
    val saleId: Long = 0L,
    val saleSyncUid: String = "",
    val productId: Long = 0L,
    val productSyncUid: String = "",
    val productName: String = "",
    val quantity: Double = 1.0,
    val price: Double = 0.0,
    val buyPrice: Double = 0.0,
    val totalPrice: Double = 0.0
)
