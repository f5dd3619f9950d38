/*
 * Holds one customer's installment plan as an immutable value; every property has a default, so an
 * instance can be built with no arguments.
 */
package com.fenlalor.storesystem.data.model

/**
 * All properties are val, so a changed plan is made with the generated copy() rather than by
 * mutation.
 */
data class InstallmentItem(
    val id: Long = 0,
    val syncUid: String = "",
    val customerId: Long = 0,
    val customerSyncUid: String = "",
    val customerName: String = "",
    val total: Double = 0.0,
    val downPayment: Double = 0.0,
    val numInstallments: Int = 1,
    val monthlyAmount: Double = 0.0,
    val paidTotal: Double = 0.0,
    val startDate: String = "",
    val status: String = "نشط",
    val guarantorName: String = "",
    val guarantorPhone: String = "",
    val guarantorNid: String = "",
    val notes: String = ""
)
