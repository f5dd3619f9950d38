/*
 * Loads a picked CSV file into the screen's import state. The file is read off the main thread, a
 * blank result is rejected with a toast, and the text, file name and row count are then written
 * back after returning to the caller's context.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.CsvExcelEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * يقرأ محتوى CSV من الـ Uri المنتقى ويحدّث حالة الشاشة، مع عرض رسالة إذا تعذّرت القراءة أو كان الملف فارغاً.
 */
internal suspend fun importCsvFile(
    context: Context,
    uri: Uri,
    pickedCsvText: MutableState<String>,
    pickedFileName: MutableState<String>,
    previewRowsCount: MutableIntState,
    lastImportSummary: MutableState<String>,
) {
    val text = withContext(Dispatchers.IO) {
        // A null stream or any read exception yields "", so unreadable and empty files both take
        // the blank branch below.
        runCatching { context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: "" }
            .getOrDefault("")
    }
    if (text.isBlank()) {
        Toast.makeText(context, "تعذر قراءة الملف أو الملف فارغ", Toast.LENGTH_LONG).show()
        return
    }

    pickedCsvText.value = text
    // For a segment like "primary:Download/a.csv" this keeps "a.csv", and a null segment falls
    // back to the default label.
    pickedFileName.value = uri.lastPathSegment?.substringAfterLast('/') ?: "ملف CSV"
    val rows = CsvExcelEngine.parseCsvRows(text)
    // Counts rows after the first, so 5 parsed rows gives 4, and zero rows gives 0 rather than -1.
    previewRowsCount.intValue = (rows.size - 1).coerceAtLeast(0)
    lastImportSummary.value = ""
}
