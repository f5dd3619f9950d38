/*
 * Runs RecordPresence on the IO dispatcher, then shows a short toast on the coroutine's original
 * dispatcher.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecordPresenceWithToast(
    private val context: Context,
    private val erp: StoreErpRepository,
    private val emp: EmployeeItem,
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) { RecordPresence(erp, emp).execute() }
        // This is reached only after the write completes, and it runs on the caller's dispatcher,
        // which must be a Looper thread such as main for Toast to work.
        Toast.makeText(context, "تسجيل انصراف ✓", Toast.LENGTH_SHORT).show()
    }
}
