/*
 * Draws one maintenance job in a list as a card whose border and accent color follow its status
 * text. Tapping the card puts the job into the shared editing state. Every other shared state, the
 * repository and the context are passed unchanged to MaintenanceItemCard, which draws the card
 * body.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

class MaintenanceItemCardItem(
    private val items: List<MaintenanceItem>,
    private val editingItem: MutableState<MaintenanceItem?>,
    private val kind: String,
    private val context: Context,
    private val erp: StoreErpRepository,
    private val photosRefreshTick: MutableIntState,
    private val photosTicket: MutableState<MaintenanceItem?>,
    private val tab: MutableIntState,
    private val sparePartTicket: MutableState<MaintenanceItem?>,
    private val statusPickItem: MutableState<MaintenanceItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        // Delivered or completed jobs are green, ready ones cyan, the rest amber
        val color = when {
            // Branches are tried in order, so a status containing both the ready word and a
            // completed word is green, not cyan; any status matching neither, including an empty
            // one, is amber.
            item.status.contains("تم التسليم") || item.status.contains("مكتمل") -> FenlalorColors.emerald
            item.status.contains("جاهز") -> FenlalorColors.cyan
            else -> FenlalorColors.amber
        }
        // Remembered per item, so the click lambda is only rebuilt when the job at this index
        // changes.
        val editClick = remember(item) { { editingItem.value = item } }
        val modifier = Modifier.clickable(onClick = editClick)
        // The border uses the status color at 45% opacity, while the card body gets it at full
        // strength.
        val borderColor = color.copy(alpha = 0.45f)
        FenlalorCard(
            modifier,
            borderColor,
        ) {
            MaintenanceItemCard(
                item,
                kind,
                context,
                erp,
                photosRefreshTick,
                photosTicket,
                tab,
                sparePartTicket,
                statusPickItem,
                color
            )
        }
    }
}
