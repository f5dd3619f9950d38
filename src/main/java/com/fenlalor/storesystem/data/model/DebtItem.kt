/*
 * One customer debt, holding the amount owed and the amount paid so far.
 */
package com.fenlalor.storesystem.data.model

data class DebtItem(
    val id: Long = 0,
    val syncUid: String = "",
    val customerName: String = "",
    val amount: Double = 0.0,
    val paid: Double = 0.0,
    val debtDate: String = "",
    val notes: String = ""
)
