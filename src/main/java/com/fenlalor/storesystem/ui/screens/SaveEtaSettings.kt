/*
 * Saves the two tax-registration fields to the ERP repository off the main thread, then confirms
 * with a short toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEtaSettings(
    context: Context,
    erp: StoreErpRepository,
    rin: MutableState<String>,
    actCode: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        erp.saveSetting("eta_rin", rin.value)
        erp.saveSetting("eta_activity_code", actCode.value)
    }
    // Runs only after both writes finish, and an exception from saveSetting skips the toast.
    Toast.makeText(context, "تم حفظ بيانات التسجيل الضريبي ✓", Toast.LENGTH_SHORT).show()
}
