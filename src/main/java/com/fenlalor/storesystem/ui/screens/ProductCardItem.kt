package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the product card for items[i]; i must be a valid index into items.
 */
class ProductCardItem
 (private val items: List<ProductItem>, private val erp: StoreErpRepository, private val context: Context, private val scope: CoroutineScope, private val repo: StoreRepository, private val editingProd: MutableState<ProductItem?>) {
 @Composable
 operator fun invoke(scopel: LazyItemScope, i: Int) {
  val p = items[i]
  // A minStock of 0 or less turns the warning off, and a quantity equal to minStock already counts
  // as low.
  val isLow = p.minStock > 0 && p.quantity <= p.minStock
  // Profit margin over the buy price, in percent
  val margin = if (p.buyPrice > 0 && p.sellPrice > 0) (((p.sellPrice - p.buyPrice) / p.buyPrice) * 100.0).toInt() else 0
  // Margin example: buy 80 and sell 100 give 25, shown as "25%+". toInt drops the fraction, so
  // 12.9 shows as 12. A sell price below cost gives a negative value, and a zero price on either
  // side shows 0.
  FenlalorCard(borderColor = if (isLow) FenlalorColors.rose.copy(alpha = 0.6f) else FenlalorColors.borderSubtle) { Column(Modifier.padding(13.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(62.dp).clip(RoundedCornerShape(13.dp)).background(Color(0xFF101A26)), contentAlignment = Alignment.Center) { if (p.location.isNotBlank()) AsyncImage(model = FenlalorStore.localFileModel(erp.imageFile(p.location)), contentDescription = p.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) else Text(p.name.take(1), color = FenlalorColors.cyan, fontWeight = FontWeight.Bold, fontSize = 24.sp) }; Spacer(Modifier.width(11.dp)); Column(Modifier.weight(1f)) { Text(p.name, color = FenlalorColors.text, fontWeight = FontWeight.Bold, maxLines = 1); Text("${p.category} - ${p.brand}", color = FenlalorColors.textMuted, fontSize = 12.sp, maxLines = 1); Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { StockPill(p.quantity); Spacer(Modifier.width(8.dp)); Text(Money.dollar(p.sellPrice), color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace); Spacer(Modifier.weight(1f)); Text("${margin}%+", color = FenlalorColors.textDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace) } } }; Spacer(Modifier.height(10.dp)); Row { AccentButton("بيع", FenlalorColors.emerald, Modifier.weight(1f), p.quantity > 0) { scope.launch { try { repo.sell(p); context.toast("تم البيع وخصم المخزون") } catch (e: Exception) { context.toast(e.message.orEmpty()) } } }; Spacer(Modifier.width(6.dp)); AccentButton("استلام", FenlalorColors.cyan, Modifier.weight(1f)) { scope.launch { repo.receive(p); context.toast("تم الاستلام وإضافة المخزون") } }; Spacer(Modifier.width(6.dp)); AccentButton("تعديل", FenlalorColors.violet, Modifier.weight(1f)) { editingProd.value = p } } } }
 }
}
