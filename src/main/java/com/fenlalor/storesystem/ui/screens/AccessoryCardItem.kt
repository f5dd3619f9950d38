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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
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
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the accessory card for items[i]; i must be a valid index into items.
 */
class AccessoryCardItem
 (private val items: List<ComputerAccessoryItem>, private val scope: CoroutineScope, private val erp: StoreErpRepository, private val context: Context, private val repo: StoreRepository, private val editingAcc: MutableState<ComputerAccessoryItem?>) {
 @Composable
 operator fun invoke(scopel: LazyItemScope, i: Int) {
  val it = items[i]
  // A blank imagePath shows the keyboard icon instead of loading a file.
  FenlalorCard(borderColor = FenlalorColors.cyan.copy(alpha = 0.35f)) { Column(Modifier.padding(12.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF101A26)), contentAlignment = Alignment.Center) { if (it.imagePath.isBlank()) Icon(Icons.Outlined.Keyboard, null, tint = FenlalorColors.cyan) else AsyncImage(model = FenlalorStore.localFileModel(erp.imageFile(it.imagePath)), contentDescription = it.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }; Spacer(Modifier.width(11.dp)); Column(Modifier.weight(1f)) { Text(it.name, color = FenlalorColors.text, fontWeight = FontWeight.Bold); Text("${it.category} | ${it.brand} | ${it.model}", color = FenlalorColors.textMuted, fontSize = 11.sp); Text("${FenlalorStore.cleanNumber(it.quantity)} ${it.unit} | بيع ${Money.dollar(it.sellPrice)}", color = FenlalorColors.emerald, fontFamily = FontFamily.Monospace, fontSize = 11.sp) } }; Spacer(Modifier.height(10.dp)); Row { AccentButton("بيع", FenlalorColors.emerald, Modifier.weight(1f), it.sellPrice > 0 && it.quantity > 0) { scope.launch { try { repo.saleTx(FenlalorStore.cleanNumber(it.quantity), AccessorySaleForm(it.id, FenlalorStore.cleanNumber(it.quantity), it.unit, sale = it.sellPrice, wholesale = it.sellPrice)); context.toast("تم بيع الملحق") } catch (e: Exception) { context.toast(e.message.orEmpty()) } } }; Spacer(Modifier.width(6.dp)); AccentButton("تعديل", FenlalorColors.cyan, Modifier.weight(1f)) { editingAcc.value = it } } } }
 }
}
