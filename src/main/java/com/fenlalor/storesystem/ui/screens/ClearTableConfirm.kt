/*
 * Clears the table on the IO dispatcher through ClearTableAll, then hides the clear warning by
 * setting showClearWarn to false.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearTableConfirm(
    private val core: StoreRepository,
    private val rk: String,
    private val tbl: String,
    private val showClearWarn: MutableState<Boolean>,
) {
    suspend fun execute() {
        withContext(Dispatchers.IO) { ClearTableAll(core, rk, tbl).execute() }
        // This runs only after the clear returns, so if the clear throws, the flag stays true and
        // the warning stays visible.
        showClearWarn.value = false
    }
}
