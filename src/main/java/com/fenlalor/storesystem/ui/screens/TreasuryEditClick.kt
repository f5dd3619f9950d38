/*
 * Wraps one treasury as a no-argument click callback. Each call replaces whatever the shared
 * editing state held before, including null.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.TreasuryItem

/** Marks [t] as the treasury being edited. */
internal class TreasuryEditClick(
    private val t: TreasuryItem,
    private val editingTreasury: MutableState<TreasuryItem?>,
) : () -> Unit {
    override operator fun invoke() {
        editingTreasury.value = t
    }
}
