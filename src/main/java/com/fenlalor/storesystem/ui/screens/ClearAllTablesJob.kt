package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.StoreRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the table data for [rk] off the main thread and closes the warning dialog. */
private class ClearAllTablesJob(
    private val core: StoreRepository,
    private val rk: String,
    private val showClearWarn: MutableState<Boolean>
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { core.clearTableAll(rk, rk) }
        // Reached only after the clear finishes; if clearTableAll throws, the warning stays open.
        showClearWarn.value = false
    }
}
