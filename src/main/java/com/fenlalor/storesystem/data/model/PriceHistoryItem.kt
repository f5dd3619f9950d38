/*
 * Holds one product price change: buy and sell prices before and after, who made the change, and
 * when.
 */
package com.fenlalor.storesystem.data.model

data class PriceHistoryItem(
    val id: Long = 0,
    val productId: Long = 0,
    val productName: String = "",
    val oldBuy: Double = 0.0,
    val newBuy: Double = 0.0,
    val oldSell: Double = 0.0,
    val newSell: Double = 0.0,
    val changedBy: String = "",
    val changedAt: String = ""
)
