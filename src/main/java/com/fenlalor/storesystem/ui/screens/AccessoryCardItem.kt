/*
 * Draws one accessory, picked by index from items, as a cyan-bordered card in a lazy list. It
 * hands the accessory, both repositories, the context, the scope and the shared edit state to
 * InventoryRowContent.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

class AccessoryCardItem
 (private val items: List<ComputerAccessoryItem>, private val scope: CoroutineScope, private val erp: StoreErpRepository, private val context: Context, private val repo: StoreRepository, private val editingAcc: MutableState<ComputerAccessoryItem?>) {
 @Composable
 operator fun invoke(scopel: LazyItemScope, i: Int) {
  // An index outside items throws, so i must come from the list that sized the lazy list.
  val it = items[i]
  FenlalorCard(borderColor = FenlalorColors.cyan.copy(alpha = 0.35f)) { InventoryRowContent(it, repo, erp, context, scope, editingAcc) }
 }
}
