package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCustomerEdits(erp: StoreErpRepository, cust: CustomerItem, name: MutableState<String>, phone: MutableState<String>, addr: MutableState<String>, nid: MutableState<String>, limitStr: MutableState<String>, notes: MutableState<String>, editingCust: MutableState<CustomerItem?>) {
                            withContext(Dispatchers.IO) { saveCustomerRecord(erp, cust, name, phone, addr, nid, limitStr, notes) }
                            // Runs only after the IO save returns. If the save throws, editingCust
                            // keeps its value, so the edit stays open.
                            editingCust.value = null
                        }
