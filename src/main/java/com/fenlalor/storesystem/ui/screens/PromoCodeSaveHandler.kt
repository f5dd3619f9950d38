/*
 * Adapts PromoCodeSaveAction to a callback that takes a Boolean, launching the action in the given
 * scope without waiting for it.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromoCodeSaveHandler(
    private val scope: CoroutineScope,
    private val erp: StoreErpRepository,
    private val pr: PromoCodeItem,
) : (Boolean) -> Unit {
    /**
     * The checked value is not passed on, because togglePromo receives only the repository and the
     * item.
     */
    override fun invoke(_checked: Boolean) {
        scope.launch { PromoCodeSaveAction(erp, pr).invoke() }
    }
}
