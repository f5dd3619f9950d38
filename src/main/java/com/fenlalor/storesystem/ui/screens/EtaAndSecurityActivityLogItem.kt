package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

/**
 * Single activity-log row of the lazy list.
 */
internal class EtaAndSecurityActivityLogItem(
    private val items: List<ActivityLogItem>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(caller: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so this list must be the one whose size was given as
        // the item count.
        val entry = items[index]
        FenlalorCard(content = {
            EtaAndSecurityActivityLogContent(entry = entry)
        })
    }
}
