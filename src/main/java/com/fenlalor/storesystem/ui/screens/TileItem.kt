package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.ui.theme.FenlalorCard

private class TileItem(
    private val items: List<ModuleNavTile>,
    private val isLight: Boolean,
    private val activeTab: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val tile = items[index]
        // Keyed on tile so the handler follows the tile now at this index rather than an earlier
        // one.
        val onClick = remember(tile) { TileClick(tile, activeTab) }

        // The tile colour is tinted at 0.25 alpha in light theme and 0.3 in dark.
        FenlalorCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            containerColor = tile.color.copy(alpha = if (isLight) 0.25f else 0.3f),
            content = { TileContent(tile, isLight) }
        )
    }
}
