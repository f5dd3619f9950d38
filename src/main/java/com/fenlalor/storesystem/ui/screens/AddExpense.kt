/*
 * Records an expense from the dialog's category and notes through the repository, then hides the
 * dialog by setting its visibility flag to false.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addExpense(
    repo: StoreRepository,
    a: Double,
    cat: MutableState<String>,
    notes: MutableState<String>,
    showAddExpense: MutableState<Boolean>,
) {
    // Write on the IO dispatcher, then close the dialog.
    withContext(Dispatchers.IO) {
        var category = cat.value
        var noteText = notes.value
        repo.addExpense(category, a, noteText, true)
    }
    // This runs only after withContext returns, back on the caller's dispatcher, so a failed write
    // leaves the dialog open.
    showAddExpense.value = false
}
