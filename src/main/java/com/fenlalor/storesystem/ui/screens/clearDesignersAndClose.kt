/*
 * Empties the designers table on the IO dispatcher, then hides the clear warning.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearDesignersAndClose(
    core: StoreRepository,
    showClearWarn: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        core.clearTableAll("designers", "designers")
    }
    // Runs only after the clear returns, so a thrown error leaves the warning shown.
    showClearWarn.value = false
}
