/*
 * Holds one shift's opening and closing cash, times and sales totals split by payment kind as an
 * immutable value.
 */
package com.fenlalor.storesystem.data.model

/**
 * A new instance defaults to an open shift with zero cash and sales.
 */
data class ShiftItem(
    val id: Long = 0,
    val syncUid: String = "",
    val startCash: Double = 0.0,
    val startTime: String = "",
    val isOpen: Boolean = true,
    val endCash: Double = 0.0,
    val endTime: String = "",
    val totalSales: Double = 0.0,
    val cashSales: Double = 0.0,
    val visaSales: Double = 0.0,
    val vodafoneSales: Double = 0.0,
    val creditSales: Double = 0.0,
    val difference: Double = 0.0
)
