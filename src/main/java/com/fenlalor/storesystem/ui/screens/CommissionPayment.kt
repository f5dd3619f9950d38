/*
 * Pays out a commission through the repository on the IO dispatcher, then clears payingItem and
 * shows a short toast. The notes and dedSafe values are read as they stand when the repository
 * call starts.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.CommissionSummaryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun payCommission(
    context: Context,
    studio: EnterpriseStudiosRepository,
    item: CommissionSummaryItem,
    amt: Double,
    notes: MutableState<String>,
    dedSafe: MutableState<Boolean>,
    payingItem: MutableState<CommissionSummaryItem?>,
) {
    withContext(Dispatchers.IO) {
        studio.payCommission(item, amt, notes.value, dedSafe.value)
    }
    // Reached only if the repository call returns without throwing, so a failed payment leaves
    // payingItem set and shows no toast.
    payingItem.value = null
    android.widget.Toast.makeText(context, "تم صرف العمولة وتسجيلها ✓", android.widget.Toast.LENGTH_SHORT).show()
}
