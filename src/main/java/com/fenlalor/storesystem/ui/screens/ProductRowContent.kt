/*
 * Renders one product row: name, barcode or generated code with formatted sell price, and minus
 * and plus buttons around the count. The buttons never change cnt directly; they write the new
 * count into printQueue, a snapshot map keyed by item id.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney

@Composable
internal fun ColumnScope.ProductRowContent(cnt: Int, item: ProductItem, printQueue: SnapshotStateMap<Long, Int>) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = item.name,
          color = FenlalorColors.textPrimary,
          fontSize = 13.5.sp,
          fontWeight = FontWeight.Bold
        )
        // Items without a barcode show a generated code based on their id
        val value: CharSequence = if (item.barcode.isBlank()) {
          "كود تلقائي AL" + item.id
        } else item.barcode
        Text(
          text = "${value} • ${fmtMoney(item.sellPrice)}",
          color = FenlalorColors.cyan,
          fontSize = 11.5.sp
        )
      }
      // The click lambda is remembered with cnt and item as keys, so it is rebuilt when either
      // changes; without them it would keep using a stale cnt.
      IconButton(
        onClick = remember(cnt, item) {
          {
            // From 3 this stores 2; from 1 or below it removes the entry, so no count under 1 is
            // written.
            if (cnt > 1) printQueue[item.id] = cnt - 1 else printQueue.remove(item.id)
          }
        },
        modifier = Modifier.size(32.dp)
      ) {
        Text("-")
      }
      // Zero shows in the muted color, any positive count in gold.
      Text(
        text = "${cnt}",
        color = if (cnt > 0) FenlalorColors.goldSoft else FenlalorColors.textMuted,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(horizontal = 6.dp))
      IconButton(
        onClick = remember(item, cnt) {
          {
            // Writes one more than the shown count, so from 0 the entry is created with 1.
            printQueue[item.id] = cnt + 1
          }
        },
        modifier = Modifier.size(32.dp)
      ) {
        Text("+")
      }
    }
}
