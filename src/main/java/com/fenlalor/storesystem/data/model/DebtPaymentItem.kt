/*
 * One payment against a debt, which it references by both debtId and debtSyncUid.
 */
package com.fenlalor.storesystem.data.model

data class DebtPaymentItem(
    val id: Long = 0,
    val syncUid: String = "",
    val debtId: Long = 0,
    val debtSyncUid: String = "",
    val amount: Double = 0.0,
    val payDate: String = "",
    val notes: String = ""
)
