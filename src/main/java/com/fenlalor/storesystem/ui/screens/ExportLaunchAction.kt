/*
 * Builds a no-argument callback that exports one dataset to a file and then shares it.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.fenlalor.storesystem.data.local.CsvExcelEngine

fun ExportLaunchAction(
    scope: CoroutineScope,
    context: Context,
    spec: ExportDatasetSpec,
): () -> Unit {
    return {
        scope.launch {
            // Export runs on the IO dispatcher; sharing resumes in the scope's context, using the
            // returned path and MIME type.
            val (path, mime) = withContext(Dispatchers.IO) {
                CsvExcelEngine.exportDatasetCsv(context, spec.key)
            }
            CsvExcelEngine.shareExportFile(context, path, mime)
        }
    }
}
