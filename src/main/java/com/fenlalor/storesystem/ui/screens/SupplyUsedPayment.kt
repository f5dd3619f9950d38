/*
 * Records the supplier payment on the IO dispatcher with the current notes and dedSafe values,
 * then clears paySupplierTarget.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.SupplierItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordSupplierPaymentAndClear(
    erp: StoreErpRepository,
    sup: SupplierItem,
    a: Double,
    notes: MutableState<String>,
    dedSafe: MutableState<Boolean>,
    paySupplierTarget: MutableState<SupplierItem?>,
) {
    withContext(Dispatchers.IO) {
        erp.recordSupplierPayment(sup, a, notes.value, dedSafe.value)
    }
    // Reached only if recording returns normally; a thrown exception leaves the target set.
    paySupplierTarget.value = null
}
