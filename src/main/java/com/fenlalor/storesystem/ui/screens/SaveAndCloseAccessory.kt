/*
 * Saves an edited accessory on the IO dispatcher, then clears the editing state on the caller's
 * context.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAndCloseAccessory(
    repository: StoreErpRepository,
    item: ComputerAccessoryItem,
    nameState: MutableState<String>,
    categoryState: MutableState<String>,
    buyState: MutableState<String>,
    sellState: MutableState<String>,
    qtyState: MutableState<String>,
    editingAccState: MutableState<ComputerAccessoryItem?>
) {
    // Only the state holders are passed, so the field values are read on the IO thread at save
    // time. If the save throws, editingAccState keeps its value and the dialog stays open.
    withContext(Dispatchers.IO) {
        saveAccessoryInBackground(repository, item, nameState, categoryState, buyState, sellState, qtyState)
    }
    // Close the edit dialog once the save has finished
    editingAccState.value = null
}
