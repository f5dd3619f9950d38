/*
 * Records a new debt against the customer name held in UI state, then hides the add-debt dialog.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addDebtAndClose(erp: StoreErpRepository, amount: Double, cname: MutableState<String>, notes: MutableState<String>, showAddDebt: MutableState<Boolean>) {
                                // The write runs on the IO dispatcher, and the dialog stays open
                                // if it throws because the next line is then skipped.
                                withContext(Dispatchers.IO) { erp.addDebt(cname.value, amount, notes.value) }
                                showAddDebt.value = false
                            }
