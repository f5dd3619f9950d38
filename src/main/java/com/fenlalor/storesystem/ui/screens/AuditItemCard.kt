/*
 * Draws one stock audit, picked by index from items, as a card in a lazy list. The card shows the
 * audit id, date, creator, line count and notes, and whether the audit is finalized sets its icon
 * and border tone. The details button shares auditDetail, a nullable pair of an audit and its line
 * items, with the screen that owns it. Each press builds a new InventoryAuditLaunch from the
 * current scope, audit, repository and that state, and invokes it at once.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope

class AuditItemCard
 (private val items: List<StockAuditItem>, private val scope: CoroutineScope, private val erp: StoreErpRepository, private val auditDetail: MutableState<Pair<StockAuditItem, List<StockAuditLineItem>>?>) {
 @Composable
 operator fun invoke(scopel: LazyItemScope, i: Int) {
  // An index outside items throws, so i must match the list the lazy list was sized from.
  val audit = items[i]
  // Finalized audits use the emerald tone and open ones amber, for the icon and the border.
  val tone = if (audit.finalized) FenlalorColors.emerald else FenlalorColors.amber
  // A blank creator or blank notes show as "-". The details button loads the audit's lines and
  // then opens the details dialog.
  FenlalorCard(borderColor = tone.copy(alpha = 0.45f)) { Column(Modifier.padding(12.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(if (audit.finalized) Icons.Outlined.FactCheck else Icons.Outlined.Edit, null, tint = tone); Spacer(Modifier.width(10.dp)); Column(Modifier.weight(1f)) { Text("جرد ${audit.id}", color = FenlalorColors.text, fontWeight = FontWeight.Bold); Text("${audit.auditDate} • ${audit.createdBy.ifBlank { "-" }}", color = FenlalorColors.textMuted, fontSize = 11.sp) } }; Spacer(Modifier.height(8.dp)); Text("${audit.linesCount} صنف - ${audit.notes.ifBlank { "-" }}", color = FenlalorColors.textMuted, fontSize = 11.sp); Spacer(Modifier.height(8.dp)); Row { OutlinedButton(onClick = { InventoryAuditLaunch(scope, audit, erp, auditDetail)() }, modifier = Modifier.weight(1f), content = detailsButtonLabel) } } }
 }
}
