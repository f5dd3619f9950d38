/*
 * Refreshes the treasury screen state. It fetches the treasuries and then the transfers from the
 * repository, one after the other, and writes each result into its own MutableState.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.TreasuryItem
import com.fenlalor.storesystem.data.model.TreasuryTransferItem

suspend fun treasuriesLoad(
    repository: EnterpriseStudiosRepository,
    treasuries: MutableState<List<TreasuryItem>>,
    transfers: MutableState<List<TreasuryTransferItem>>,
) {
    treasuries.value = repository.getTreasuries()
    // This runs only after the treasury fetch returns. If that fetch throws, the transfers keep
    // their previous value.
    transfers.value = repository.getTreasuryTransfers()
}
