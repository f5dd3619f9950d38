/*
 * Records one product quantity moved between two branches, storing branch and product names beside
 * their ids.
 */
package com.fenlalor.storesystem.data.model

/**
 * Unless given, status takes a fixed Arabic label and notes stays empty.
 */
data class StockTransferItem(
    val id: Long = 0,
    val syncUid: String = "",
    val transferNo: String = "",
    val fromBranchId: Long = 0,
    val fromBranchName: String = "",
    val toBranchId: Long = 0,
    val toBranchName: String = "",
    val productId: Long = 0,
    val productName: String = "",
    val quantity: Double = 0.0,
    val transferDate: String = "",
    val status: String = "مكتمل",
    val notes: String = ""
)
