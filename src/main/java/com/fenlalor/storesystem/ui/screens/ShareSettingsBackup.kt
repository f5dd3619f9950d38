/*
 * Exports the tenant backup as JSON on the IO dispatcher and shares it as a file named from the
 * session user and the current time.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context

import com.fenlalor.storesystem.data.local.CsvExcelEngine
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.UserSessionState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ── تصدير النسخة الاحتياطية إلى ملف JSON للمشاركة ── */
suspend fun shareSettingsBackup(session: UserSessionState, context: Context, erp: StoreErpRepository) {
    val json = withContext(Dispatchers.IO) { erp.exportTenantBackupJson() }
    // A blank username falls back to "store" so the file name never has an empty segment.
    val safeUser = session.username.ifBlank { "store" }
    // Locale.US keeps the stamp's digits ASCII whatever the device locale is.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
    val fileName = "Northwind_Backup_${safeUser}_$stamp.json"
    CsvExcelEngine.shareExportFile(context, fileName, json, "application/json")
}
