/*
 * Saves a daily closing off the main thread from the extraVal, drawerCash and machVal amounts plus
 * the current safe balance and notes, then hides the closing dialog.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DashboardSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveClosingAndHide(
    private val erp: StoreErpRepository,
    private val extraVal: Double,
    private val drawerCash: Double,
    private val machVal: Double,
    private val summary: MutableState<DashboardSummary>,
    private val notes: MutableState<String>,
    private val showClosingDlg: MutableState<Boolean>
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Summary and notes are read when the save runs, not when this object is built.
            erp.saveDailyClosing(extraVal, drawerCash, machVal, summary.value.safeBalance, notes.value)
        }
        showClosingDlg.value = false
    }
}
