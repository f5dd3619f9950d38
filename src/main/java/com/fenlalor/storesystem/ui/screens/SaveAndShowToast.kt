/*
 * Saves the four company settings on the IO dispatcher, then shows a short confirmation toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAndShowToast(
    context: Context,
    erp: StoreErpRepository,
    companyName: MutableState<String>,
    companyPhone: MutableState<String>,
    companyAddr: MutableState<String>,
    footerNote: MutableState<String>
) {
    // Saving runs off the caller's thread, and this suspends until all four writes return.
    withContext(Dispatchers.IO) {
        saveCompanySettings(erp, companyName, companyPhone, companyAddr, footerNote)
    }
    // The toast runs only after a successful save. If any write throws, the exception propagates
    // and no toast appears.
    Toast.makeText(context, "تم حفظ ومزامنة إعدادات المحل ✓", Toast.LENGTH_SHORT).show()
}
