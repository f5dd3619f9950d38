/*
 * Renders activity-log entries as cards in a lazy list. The list calls an
 * EtaAndSecurityActivityLogItem with each index, and the item looks up that entry in its own list.
 * A private body composable then lays out the action, the optional details and a footer with the
 * user and the date.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

/**
 * Single activity-log row of the lazy list.
 */
internal class EtaAndSecurityActivityLogItem(
    private val items: List<ActivityLogItem>,
) {
    @Composable
    operator fun invoke(caller: LazyItemScope, index: Int) {
        // The index must be within items, because items[index] throws for any position outside the
        // list.
        val entry = items[index]
        FenlalorCard(content = {
            EtaAndSecurityActivityLogContent(entry = entry)
        })
    }
}

/** Body of one activity-log card: the action, its details, who did it and when. */
@Composable
private fun EtaAndSecurityActivityLogContent(entry: ActivityLogItem) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(entry.action, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // Details that are empty or only whitespace get no Text at all, so the card leaves no
        // empty gap.
        if (entry.details.isNotBlank()) Text(entry.details, color = FenlalorColors.textSecondary, fontSize = 11.sp)
        // The username and the log date share one muted footer line, joined by a bullet.
        Text("${entry.username} • ${entry.logDate}", color = FenlalorColors.textMuted, fontSize = 10.sp)
    }
}
