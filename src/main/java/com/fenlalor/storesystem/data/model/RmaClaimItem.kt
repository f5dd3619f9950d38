/*
 * One immutable return claim, covering customer, device, vendor, resolution and cost, with every
 * field defaulted.
 */
package com.fenlalor.storesystem.data.model

/**
 * Dates are plain strings and status defaults to a fixed Arabic label, so its readers must share
 * one format.
 */
data class RmaClaimItem(
    val id: Long = 0L,
    val syncUid: String = "",
    val claimNo: String = "",
    val customerName: String = "",
    val phone: String = "",
    val deviceModel: String = "",
    val serialImei: String = "",
    val vendorName: String = "",
    val issueDesc: String = "",
    val status: String = "مفتوح",
    val claimDate: String = "",
    val resolvedDate: String = "",
    val resolutionNotes: String = "",
    val cost: Double = 0.0
)
