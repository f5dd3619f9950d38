/*
 * Plain customer record of contact details, balance, credit limit and points; every field has a
 * default, and isActive starts true.
 */
package com.fenlalor.storesystem.data.model

data class CustomerItem(
    val id: Long = 0,
    val syncUid: String = "",
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val nationalId: String = "",
    val balance: Double = 0.0,
    val creditLimit: Double = 0.0,
    val points: Int = 0,
    val notes: String = "",
    val isActive: Boolean = true
)
