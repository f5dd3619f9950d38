/*
 * Wraps a promo-code soft delete as a no-argument callback. Each call launches a new coroutine in
 * the given scope that runs PromoCodeDeleteOnIo, and returns without waiting.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromoCodeDeleteLauncher(
    private val scope: CoroutineScope,
    private val core: StoreRepository,
    private val pr: PromoCodeItem,
) : () -> Unit {
    override fun invoke() {
        scope.launch { PromoCodeDeleteOnIo(core, pr).invoke() }
    }
}
