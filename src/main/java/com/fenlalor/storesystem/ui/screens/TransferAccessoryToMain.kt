/*
 * Runs transferAccessory on the IO dispatcher, then, back on the caller's dispatcher, shows a
 * short toast that names the accessory.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun transferAccessoryToMain(context: Context, acc: ComputerAccessoryItem, erp: StoreErpRepository) {
    withContext(Dispatchers.IO) {
        transferAccessory(erp, acc)
    }
    // Reached only after transferAccessory returns normally; if it throws, no toast appears.
    Toast.makeText(context, "تم نقل ${acc.accessoryName} للمخزن الرئيسي ✓", Toast.LENGTH_SHORT).show()
}
