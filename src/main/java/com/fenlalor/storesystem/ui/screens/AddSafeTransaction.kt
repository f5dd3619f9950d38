/*
 * Records a safe transaction from the dialog's type, category and notes through the repository,
 * then hides the add-safe dialog.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addSafeTransaction(
    repo: StoreRepository,
    a: Double,
    tType: MutableState<String>,
    cat: MutableState<String>,
    notes: MutableState<String>,
    showAddSafe: MutableState<Boolean>,
) {
    // Write on the IO dispatcher, then close the dialog.
    withContext(Dispatchers.IO) {
        var type = tType.value
        var category = cat.value
        var noteText = notes.value
        repo.addSafeTransaction(type, category, a, noteText)
    }
    // The flag is cleared only after the write completes without throwing, so an error keeps the
    // dialog visible.
    showAddSafe.value = false
}
