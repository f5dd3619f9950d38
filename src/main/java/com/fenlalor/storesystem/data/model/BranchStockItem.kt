/*
 * Holds a product's stock quantity and minimum level in one branch, with ids and names.
 */
package com.fenlalor.storesystem.data.model

data class BranchStockItem(
    val id         : Long   = 0,
    val branchId   : Long   = 0,
    val branchName : String = "",
    val productId  : Long   = 0,
    val productName: String = "",
    val quantity   : Double = 0.0,
    val minStock   : Double = 0.0
)
