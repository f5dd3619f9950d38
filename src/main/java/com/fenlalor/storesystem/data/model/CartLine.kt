package com.fenlalor.storesystem.data.model

/** Cart line */
data class CartLine(
    val product: ProductItem,
    val quantity: Double = 1.0,
    val customPrice: Double = product.sellPrice,
    val selectedSerial: ProductSerialItem? = null
)
