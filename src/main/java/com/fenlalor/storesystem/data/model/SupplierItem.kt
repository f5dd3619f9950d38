/*
 * Holds a supplier's contact details and balance; fields default to zero or empty.
 */
package com.fenlalor.storesystem.data.model

data class SupplierItem(
    val id: Long = 0,
    val syncUid: String = "",
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val balance: Double = 0.0
)
