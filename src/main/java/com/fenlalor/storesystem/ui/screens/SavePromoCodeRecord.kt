/*
 * Builds a PromoCodeItem from the form states and the parsed value v, then passes it to
 * erp.savePromoCode.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem

internal suspend fun savePromoCodeRecord(
    erp: StoreErpRepository,
    v: Double,
    code: androidx.compose.runtime.MutableState<String>,
    dType: androidx.compose.runtime.MutableState<String>,
    minStr: androidx.compose.runtime.MutableState<String>,
) {
    // If minStr does not parse as a Double, such as "abc", the minimum is 0.0, while "150" gives
    // 150.0.
    erp.savePromoCode(PromoCodeItem(code = code.value, discountType = dType.value, discountValue = v, minInvoiceTotal = minStr.value.toDoubleOrNull() ?: 0.0))
}
