/*
 * Plain record of one accessory's name, category, buy and sell prices and quantity, with defaults
 * for every field.
 */
package com.fenlalor.storesystem.data.model

data class ComputerAccessoryItem(
    val id: Long = 0,
    val syncUid: String = "",
    val accessoryName: String = "",
    val category: String = "",
    val buyPrice: Double = 0.0,
    val sellPrice: Double = 0.0,
    val quantity: Double = 0.0
)
