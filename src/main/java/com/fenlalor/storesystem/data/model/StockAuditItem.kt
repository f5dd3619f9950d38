/*
 * Holds one stock audit's header: its date, notes, author, line count and whether it is finalized.
 */
package com.fenlalor.storesystem.data.model

/**
 * A new instance defaults to an unfinalized audit.
 */
data class StockAuditItem(
    val id: Long = 0,
    val syncUid: String = "",
    val auditDate: String = "",
    val finalized: Boolean = false,
    val notes: String = "",
    val createdBy: String = "",
    val linesCount: Int = 0
)
