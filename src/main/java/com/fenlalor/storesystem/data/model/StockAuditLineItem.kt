/*
 * One audited product line pairing the recorded systemQty with the counted actualQty; each field
 * defaults to zero or empty.
 */
package com.fenlalor.storesystem.data.model

data class StockAuditLineItem(
    val id: Long = 0,
    val syncUid: String = "",
    val auditId: Long = 0,
    val auditSyncUid: String = "",
    val productId: Long = 0,
    val productSyncUid: String = "",
    val productName: String = "",
    val systemQty: Double = 0.0,
    val actualQty: Double = 0.0
)
