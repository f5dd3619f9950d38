/*
 * Draws the wallet line at a given index as a clickable card. The click handler gets editingLine
 * and the card content gets rechargeTarget; both come from the caller and are passed on unchanged.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.fenlalor.storesystem.data.model.WalletLineItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard

// Card for one wallet line; tapping it opens the line for editing.
class WalletLineCardItem(
  private val items: List<WalletLineItem>,
  private val editingLine: MutableState<WalletLineItem?>,
  private val rechargeTarget: MutableState<WalletLineItem?>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws before anything is drawn.
    val item = items[index]
    // remember(item) keeps one click handler per item and builds a new one only when the item
    // changes.
    FenlalorCard(modifier = Modifier.clickable(onClick = remember(item) { WalletLineClick(item, editingLine) })) {
      WalletLineCardContent(
              item = item,
              rechargeTarget = rechargeTarget,
      )
    }
  }
}
