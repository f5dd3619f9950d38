package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.WeakHashMap

/** Loads the statement for [c] off the main thread and stores it in [statementTarget]. */
internal class StatementLoadLauncher(
    private val scope: CoroutineScope,
    private val erp: StoreErpRepository,
    private val c: CustomerItem,
    private val statementTarget: MutableState<CustomerStatementData?>
) : () -> Unit {
    override fun invoke() {
        val job = scope.launch {
            // A newer load into the same target cancels this one, so after rapid taps only the
            // latest selection sets the statement.
            val data = withContext(Dispatchers.IO) { erp.getCustomerStatement(c) }
            // Assigned after withContext returns, back on the scope's dispatcher rather than IO.
            statementTarget.value = data
        }
        pending.put(statementTarget, job)?.cancel()
    }

    private companion object {
        private val pending = WeakHashMap<MutableState<*>, Job>()
    }
}
