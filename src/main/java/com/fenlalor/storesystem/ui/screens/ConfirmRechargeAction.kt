/*
 * Suspending action that recharges one wallet line by a fixed amount through the repository, then
 * clears the recharge target.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.WalletLineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfirmRechargeAction(
    private val repo: StoreRepository,
    private val line: WalletLineItem,
    private val amount: Double,
    private val dedSafe: MutableState<Boolean>,
    private val rechargeTarget: MutableState<WalletLineItem?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The recharge itself runs on the IO dispatcher; the target is cleared once it is done.
        withContext(Dispatchers.IO) { repo.rechargeWalletLine(line, amount, dedSafe.value) }
        // This line runs only after the recharge returns normally; if it throws, the target stays
        // set. dedSafe is read when the action runs, not when it is built.
        rechargeTarget.value = null
    }
}
