/*
 * Saves an edited claim off the main thread, then closes the editor by clearing the editing state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveRmaClaimInBackground(
    repository: EnterpriseStudiosRepository,
    item: RmaClaimItem,
    cust: MutableState<String>,
    ph: MutableState<String>,
    dev: MutableState<String>,
    imei: MutableState<String>,
    vend: MutableState<String>,
    issue: MutableState<String>,
    costS: MutableState<String>,
    editingClaim: MutableState<RmaClaimItem?>
) {
    // The repository write runs on the IO dispatcher, and this function suspends until it
    // finishes.
    withContext(Dispatchers.IO) {
        saveEditedRmaClaim(
            repository,
            item,
            cust,
            ph,
            dev,
            imei,
            vend,
            issue,
            costS
        )
    }
    // Cleared only after the save returns, back on the caller's context; if the save throws, the
    // editor stays open.
    editingClaim.value = null
}
