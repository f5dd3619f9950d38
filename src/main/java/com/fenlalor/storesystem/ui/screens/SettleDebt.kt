/*
 * Applies a payment to a debt, clears the settle-dialog target and confirms with a toast showing
 * the amount formatted by fmtMoney.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun settleDebtAndNotify(context: Context, amount: Double, erp: StoreErpRepository, debt: DebtItem, settleDebtTarget: MutableState<Pair<DebtItem, List<DebtPaymentItem>>?>) {
            // The settlement runs on the IO dispatcher, and the reset and toast happen only if it
            // returns normally.
            withContext(Dispatchers.IO) { erp.settleDebt(debt, amount) }
            settleDebtTarget.value = null
            // This runs after withContext returns, so the toast is shown from the caller's
            // dispatcher rather than IO.
            Toast.makeText(context, "تم تحصيل ${fmtMoney(amount)} وإيداعها الخزنة ✓", Toast.LENGTH_SHORT).show()
        }
