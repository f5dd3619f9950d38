/*
 * Runs clearPromoCodeTable on the IO dispatcher, then sets showClearWarn to false; if clearing
 * throws, the flag stays true.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearPromoCodesAndClose(core: StoreRepository, showClearWarn: androidx.compose.runtime.MutableState<Boolean>) {
    withContext(Dispatchers.IO) { clearPromoCodeTable(core) }
    showClearWarn.value = false
}
