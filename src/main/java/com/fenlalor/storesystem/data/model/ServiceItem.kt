/*
 * Holds one service record as an immutable value, with a default for every field so it can be
 * built with no arguments.
 */
package com.fenlalor.storesystem.data.model

data class ServiceItem(
    val id: Long = 0,
    val syncUid: String = "",
    val serviceType: String = "",
    val targetNumber: String = "",
    val amount: Double = 0.0,
    val commission: Double = 0.0,
    val total: Double = 0.0,
    val serviceDate: String = ""
)
