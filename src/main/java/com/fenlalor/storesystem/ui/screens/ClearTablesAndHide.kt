/*
 * Clears the repository tables off the main thread, then hides the clear warning.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ClearTablesAndHide(
    private val repo: StoreRepository,
    private val rk: String,
    private val showClearWarn: MutableState<Boolean>
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { repo.clearTableAll(rk, rk) }
        // Reached only after the clear returns, so a thrown error leaves the warning shown.
        showClearWarn.value = false
    }
}
