/*
 * Saves a supplier built from the form's current field values on the IO dispatcher, then sets the
 * editing state to null, so no supplier is being edited.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.SupplierItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveSupplier(erp: StoreErpRepository, sup: SupplierItem, nameState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>, editingSupplierState: MutableState<SupplierItem?>) {
                                                                    // copy keeps every other field of sup and replaces
                                                                    // only name, phone and address with the text
                                                                    // currently held in the form states.
                                                                    withContext(Dispatchers.IO) { erp.saveSupplier(sup.copy(name = nameState.value, phone = phoneState.value, address = addressState.value)) }
                                                                    editingSupplierState.value = null
}
