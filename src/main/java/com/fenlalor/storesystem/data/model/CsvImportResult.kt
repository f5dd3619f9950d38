/*
 * Counts of rows inserted, updated and skipped by an import, plus a text summary.
 */
package com.fenlalor.storesystem.data.model

data class CsvImportResult(
    val inserted: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
    val summary: String = ""
)
