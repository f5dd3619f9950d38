/*
 * Writes a customer edit form back to the repository and then closes the editor. saveCustomerEdits
 * moves the write onto the IO dispatcher, where the current field values are copied onto the
 * existing record, and clears editingCust only after the save returns.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.text.toDoubleOrNull

private suspend fun saveCustomerRecord(
    repository: StoreErpRepository,
    item: CustomerItem,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    nationalId: MutableState<String>,
    limitStr: MutableState<String>,
    notes: MutableState<String>
) {
    // Unparseable text becomes a zero limit, not the old one. For example, "1,500" or a blank
    // field both parse to null and save 0.0.
    val newLimit = limitStr.value.toDoubleOrNull()
    repository.saveCustomer(
        item.copy(
            name = name.value,
            phone = phone.value,
            address = address.value,
            nationalId = nationalId.value,
            creditLimit = newLimit ?: 0.0,
            notes = notes.value
        )
    )
}

internal suspend fun saveCustomerEdits(erp: StoreErpRepository, cust: CustomerItem, name: MutableState<String>, phone: MutableState<String>, addr: MutableState<String>, nid: MutableState<String>, limitStr: MutableState<String>, notes: MutableState<String>, editingCust: MutableState<CustomerItem?>) {
                            withContext(Dispatchers.IO) { saveCustomerRecord(erp, cust, name, phone, addr, nid, limitStr, notes) }
                            // If the save throws, this line is skipped and the editor stays open
                            // with its typed values.
                            editingCust.value = null
                        }
