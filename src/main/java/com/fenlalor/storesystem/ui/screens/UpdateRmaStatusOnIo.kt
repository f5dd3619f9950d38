/*
 * Passes the claim's id, the status st and the note text as read at call time to the repository's
 * status update.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem

fun updateRmaStatusOnIo(
    studio: EnterpriseStudiosRepository,
    claim: RmaClaimItem,
    st: String,
    resNote: MutableState<String>
) = studio.updateRmaStatus(claim.id, st, resNote.value)
