/*
 * Imports the picked CSV text as products or customers, then reports the summary through Compose
 * state and a toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.fenlalor.storesystem.data.local.CsvExcelEngine

class ImportAndNotifyTask(
    private val context: Context,
    private val importTarget: MutableState<String>,
    private val pickedCsvText: MutableState<String>,
    private val lastImportSummary: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            // Any other target value, including empty, takes the customer import.
            if (importTarget.value == "products") {
                CsvExcelEngine.importProductsFromCsv(context, pickedCsvText.value)
            } else {
                CsvExcelEngine.importCustomersFromCsv(context, pickedCsvText.value)
            }
        }
        lastImportSummary.value = result.summary
        // Cleared only after the import returns; a later call reads empty text unless new CSV is
        // picked.
        pickedCsvText.value = ""
        Toast.makeText(context, result.summary, Toast.LENGTH_LONG).show()
    }
}
