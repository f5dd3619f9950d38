/*
 * Clears everything for one key on the IO dispatcher, then hides the clear warning.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearAllAndHideWarning(
    core: StoreRepository,
    rk: String,
    showClearWarn: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        core.clearTableAll(rk, rk)
    }
    // Skipped if the clear throws, which leaves the warning shown.
    showClearWarn.value = false
}
