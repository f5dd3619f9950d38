/*
 * One row of an item's stock movement history, recording quantity in or out, unit price and the
 * balance after it.
 */
package com.fenlalor.storesystem.data.model

/**
 * runningBalance is only stored here, never computed from qtyIn and qtyOut.
 */
data class ItemMovementRow(
    val date:     String,
    val type:     String,
    val refNo:    String,
    val qtyIn:    Double = 0.0,
    val qtyOut:   Double = 0.0,
    val unitPrice: Double = 0.0,
    val runningBalance: Double = 0.0,
    val notes:   String = ""
)
