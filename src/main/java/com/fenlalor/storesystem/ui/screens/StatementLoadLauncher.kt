package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the statement for [c] off the main thread and stores it in [statementTarget]. */
internal class StatementLoadLauncher(
    private val scope: CoroutineScope,
    private val erp: StoreErpRepository,
    private val c: CustomerItem,
    private val statementTarget: MutableState<CustomerStatementData?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Loads are never cancelled, so after rapid taps the last one to finish sets the
            // statement.
            val data = withContext(Dispatchers.IO) { erp.getCustomerStatement(c) }
            // Assigned after withContext returns, back on the scope's dispatcher rather than IO.
            statementTarget.value = data
        }
    }
}
