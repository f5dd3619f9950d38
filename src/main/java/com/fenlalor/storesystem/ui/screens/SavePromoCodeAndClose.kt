/*
 * Saves a promo code on the IO dispatcher, then hides the add dialog by setting showAddPromo to
 * false. This runs only after the save returns, so a failed save leaves the dialog shown.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePromoCodeAndClose(
    erp: StoreErpRepository,
    v: Double,
    code: androidx.compose.runtime.MutableState<String>,
    dType: androidx.compose.runtime.MutableState<String>,
    minStr: androidx.compose.runtime.MutableState<String>,
    showAddPromo: androidx.compose.runtime.MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { savePromoCodeRecord(erp, v, code, dType, minStr) }
    showAddPromo.value = false
}
