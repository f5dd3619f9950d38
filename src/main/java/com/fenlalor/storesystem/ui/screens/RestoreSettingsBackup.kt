/*
 * Reads a chosen backup file's text on the IO dispatcher, imports it through the repository, and
 * shows a long toast with either the restored record count or the failure message.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.fenlalor.storesystem.data.local.StoreErpRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ── استعادة النسخة الاحتياطية من ملف تم اختياره ── */
suspend fun restoreSettingsBackup(context: Context, uri: Uri, erp: StoreErpRepository) {
    val txt = withContext(Dispatchers.IO) {
        // Open or read errors and a null stream all yield an empty string, which the blank check
        // below catches.
        runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: "" }
            .getOrDefault("")
    }
    if (txt.isBlank()) { Toast.makeText(context, "ملف النسخة الاحتياطية فارغ", Toast.LENGTH_LONG).show(); return }
    val res = withContext(Dispatchers.IO) { erp.importTenantBackupJson(txt) }
    res.onSuccess { Toast.makeText(context, "تم استعادة $it سجل بنجاح ✓", Toast.LENGTH_LONG).show() }
    res.onFailure { Toast.makeText(context, "فشل الاستعادة: ${it.message}", Toast.LENGTH_LONG).show() }
}
