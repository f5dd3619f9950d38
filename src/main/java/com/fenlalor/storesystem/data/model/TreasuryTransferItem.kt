/*
 * Immutable record of one transfer of an amount between two treasuries, keeping each side's id and
 * name with date, notes and creator; all fields default to zero or empty.
 */
package com.fenlalor.storesystem.data.model

data class TreasuryTransferItem(
    val id        : Long   = 0,
    val fromId    : Long   = 0,
    val fromName  : String = "",
    val toId      : Long   = 0,
    val toName    : String = "",
    val amount    : Double = 0.0,
    val transDate : String = "",
    val notes     : String = "",
    val createdBy : String = "",
)
