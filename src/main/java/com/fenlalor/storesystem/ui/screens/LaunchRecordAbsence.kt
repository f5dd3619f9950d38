/*
 * Acts as a no-argument click handler. Invoking it starts a coroutine in scope that records an
 * absence for emp and then shows a toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchRecordAbsence(
    private val scope: CoroutineScope,
    private val context: Context,
    private val erp: StoreErpRepository,
    private val emp: EmployeeItem,
): () -> Unit {
    /**
     * This returns at once, while the work keeps running in scope and is cancelled along with that
     * scope.
     */
    override fun invoke() {
        scope.launch { RecordAbsenceWithToast(context, erp, emp).execute() }
    }
}
