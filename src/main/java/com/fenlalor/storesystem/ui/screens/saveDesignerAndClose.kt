/*
 * Saves a designer through saveDesignerRecord on the IO dispatcher, passing the four form field
 * states, then clears the editing state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDesignerAndClose(
    erp: StoreErpRepository,
    designer: DesignerItem,
    nameState: MutableState<String>,
    specialtyState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    editingState: MutableState<DesignerItem?>
) {
    withContext(Dispatchers.IO) {
        saveDesignerRecord(erp, designer, nameState, specialtyState, phoneState, emailState)
    }
    // Reached only if the save finishes without throwing. Setting null closes the editor.
    editingState.value = null
}
