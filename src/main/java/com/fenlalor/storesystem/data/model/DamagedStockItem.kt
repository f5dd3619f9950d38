/*
 * Holds one write-off of product stock: quantity, separately stored unit and total cost, reason,
 * and who recorded it.
 */
package com.fenlalor.storesystem.data.model

data class DamagedStockItem(
    val id: Long = 0,
    val productId: Long = 0,
    val productName: String = "",
    val qty: Double = 0.0,
    val unitCost: Double = 0.0,
    val totalCost: Double = 0.0,
    val reason: String = "تالف",
    val notes: String = "",
    val createdBy: String = "",
    val createdAt: String = ""
)
