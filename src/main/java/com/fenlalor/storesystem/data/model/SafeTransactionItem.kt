/*
 * An immutable cash entry whose type and category default to fixed Arabic labels.
 */
package com.fenlalor.storesystem.data.model

data class SafeTransactionItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val transDate: String = "",
    val transType: String = "إيداع",
    val category: String = "عام",
    val amount: Double = 0.0,
    val notes: String = ""
)
