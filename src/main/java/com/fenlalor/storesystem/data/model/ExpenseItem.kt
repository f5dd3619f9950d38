/*
 * Carries one expense record (date and category as strings, amount, notes, creator, syncUid), with
 * every field defaulting to zero or empty.
 */
package com.fenlalor.storesystem.data.model

data class ExpenseItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val expenseDate: String = "",
    val category: String = "",
    val amount: Double = 0.0,
    val notes: String = "",
    val createdBy: String = ""
)
