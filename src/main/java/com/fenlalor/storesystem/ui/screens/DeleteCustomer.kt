/*
 * Soft-deletes a customer through the core repository and then clears the current editing
 * selection.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCustomerRecord(core: StoreRepository, cust: CustomerItem, editingCust: MutableState<CustomerItem?>) {
                                    // "customers" and the record id go to the soft delete on the
                                    // IO dispatcher, and if it fails editingCust keeps its value.
                                    withContext(Dispatchers.IO) { core.deleteRecordSoft("customers", cust.id) }
                                    editingCust.value = null
                                }
