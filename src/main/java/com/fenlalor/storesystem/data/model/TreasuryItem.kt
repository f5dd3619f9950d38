/*
 * Immutable record of a treasury with its type, balance, account number and active flag; a new
 * item defaults to active, zero balance and a fixed Arabic type label.
 */
package com.fenlalor.storesystem.data.model

data class TreasuryItem(
    val id            : Long    = 0,
    val syncUid       : String  = "",
    val name          : String  = "",
    val treasuryType  : String  = "خزينة نقدية",
    val balance       : Double  = 0.0,
    val accountNo     : String  = "",
    val isActive      : Boolean = true,
    val notes         : String  = "",
)
