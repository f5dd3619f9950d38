/*
 * Renders one used-device row of a lazy list. The item at the given index becomes a clickable
 * card: a tap goes to usedItemClick with the selection state, and usedItemCardContent supplies the
 * body.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

internal class SupplyUsedItemContent(
    private val items: List<UsedDeviceItem>,
    private val selectedUsedState: MutableState<UsedDeviceItem?>
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The border depends on status: the literal shown gives gold at alpha 0.4f, and any other
     * status, empty included, gives emerald at 0.35f.
     */
    private val cardContent: @Composable (UsedDeviceItem) -> Unit = { item ->
        FenlalorCard(
            modifier = Modifier.clickable(onClick = { usedItemClick(item, selectedUsedState) }),
            borderColor = (if (item.status == "متاح") FenlalorColors.gold else FenlalorColors.emerald).copy(alpha = if (item.status == "متاح") 0.4f else 0.35f),
            content = { usedItemCardContent(item = item) }
        )
    }

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ): Unit {
        val item = items.get(index)
        cardContent(item)
    }
}
