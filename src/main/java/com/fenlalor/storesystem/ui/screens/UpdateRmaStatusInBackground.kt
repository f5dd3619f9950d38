/*
 * Records a claim's new status and resolution note on the IO dispatcher, then clears the resolve
 * dialog state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateRmaStatusInBackground(
    studio: EnterpriseStudiosRepository,
    claim: RmaClaimItem,
    st: String,
    resNote: MutableState<String>,
    resolveClaim: MutableState<RmaClaimItem?>
) {
    withContext(Dispatchers.IO) {
        updateRmaStatusOnIo(
            studio,
            claim,
            st,
            resNote
        )
    }
    // Runs only after the update completes; a thrown error leaves resolveClaim set.
    resolveClaim.value = null
}
