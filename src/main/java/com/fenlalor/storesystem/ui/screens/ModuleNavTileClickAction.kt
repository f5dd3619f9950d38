package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Click handler that switches the active tab to this tile's key.
 */
internal class ModuleNavTileClickAction(
    private val tile: ModuleNavTile,
    private val activeTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeTab.value = tile.key
    }
}
