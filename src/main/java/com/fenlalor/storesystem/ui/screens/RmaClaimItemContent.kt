/*
 * Renders one row of a lazy list of RMA claims in Compose. RmaClaimItemContent is invoked with a
 * list index, picks a colour from the claim's status, and wraps the card body in a FenlalorCard
 * whose click stores the claim in editingClaimState. The body, reached through RmaClaimCardContent
 * and RmaClaimCardContentBody, shows the claim, customer, fault and resolution text. It also
 * offers a dial button, a delete button that launches a repository call on the supplied scope, and
 * a status chip that stores the claim in resolveClaimState. Both MutableState holders come from
 * the caller, and this code only writes to them.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.RmaClaimItem
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the card body needs, so that Content can read it as fields instead of taking a
 * long parameter list.
 */
private class RmaClaimCardContentBody(
    private val item: RmaClaimItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val repository: StoreRepository,
    private val state: MutableState<RmaClaimItem?>,
    private val accent: Color
) {
    /**
     * Declared as a ColumnScope extension so that it runs inside the receiver that FenlalorCard's
     * content lambda provides.
     */
    @Composable
    fun ColumnScope.Content() {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text("${item.claimNo} • ${item.deviceModel}", color = FenlalorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // The price is shown only when the cost is above zero, so a claim
                                // with zero or negative cost shows no amount.
                                if (item.cost > 0) Text(fmtMoney(item.cost), color = FenlalorColors.gold, fontWeight = FontWeight.Bold)
                            }
                            // A blank vendor name is shown as a dash rather than as an empty
                            // label.
                            Text("العميل: ${item.customerName} • الوكيل/المورد: ${item.vendorName.ifBlank { "—" }}", color = FenlalorColors.cyan, fontSize = 11.5.sp)
                            // The IMEI suffix is the right operand of the string concatenation and
                            // adds an empty string when the serial is blank.
                            Text("العيب: ${item.issueDesc}" + if (item.serialImei.isNotBlank()) " • IMEI: ${item.serialImei}" else "", color = FenlalorColors.textMuted, fontSize = 11.5.sp)
                            if (item.resolutionNotes.isNotBlank()) Text("قرار التوكيل: ${item.resolutionNotes}", color = FenlalorColors.emerald, fontSize = 11.sp)
                            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(item.claimDate, color = FenlalorColors.textMuted, fontSize = 10.5.sp)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (item.phone.isNotBlank()) {
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in and does not place the call, so no call permission is
                                        // needed.
                                        IconButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.phone}"))) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Filled.Call, "اتصال بالعميل", tint = FenlalorColors.cyan, modifier = Modifier.size(15.dp)) }
                                    }
                                    // The delete call is launched on the caller's coroutine scope
                                    // because it is a repository call and the click handler cannot
                                    // suspend.
                                    IconButton(onClick = { scope.launch { repository.deleteRecordSoft("rma_claims", item.id) } }, modifier = Modifier.size(30.dp)) { Icon(Icons.Filled.Delete, "حذف", tint = FenlalorColors.rose, modifier = Modifier.size(15.dp)) }
                                    // Clicking the chip writes to resolveClaimState, while
                                    // clicking the card itself writes to editingClaimState, so the
                                    // chip and the card lead to separate states.
                                    AssistChip(
                                        onClick = { state.value = item },
                                        label = { Text(item.status, color = accent) }
                                    )
                                }
                            }
                        }
    }

}

/** The card body as the row below calls it. */
@Composable
private fun ColumnScope.RmaClaimCardContent(item: RmaClaimItem, context: Context, coroutineScope: CoroutineScope, repository: StoreRepository, resolveClaimState: MutableState<RmaClaimItem?>, statusColor: Color) =
    with(RmaClaimCardContentBody(item, context, coroutineScope, repository, resolveClaimState, statusColor)) { Content() }

/**
 * Renders one RMA claim as a clickable card whose border is tinted by the claim status.
 */
class RmaClaimItemContent(
    private val items: List<RmaClaimItem>,
    private val editingClaimState: MutableState<RmaClaimItem?>,
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: StoreRepository,
    private val resolveClaimState: MutableState<RmaClaimItem?>
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        val status = item.status
        
        // Any status not listed here falls back to amber
        val statusColor = when (status) {
            "مرسل للتوكيل" -> FenlalorColors.cyan
            "تم الاستبدال" -> FenlalorColors.emerald
            "مرفوض" -> FenlalorColors.rose
            "مغلق" -> FenlalorColors.emerald
            else -> FenlalorColors.amber
        }
        
        // The lambda is keyed on item, so it is rebuilt when the row shows a different claim and
        // never writes a stale item into editingClaimState.
        val onClick = remember(item) {
            {
                editingClaimState.value = item
            }
        }
        
        // The border uses the status colour at 45% opacity, so an unrecognised status gives a
        // faint amber border.
        FenlalorCard(
            modifier = Modifier.clickable(onClick = onClick),
            borderColor = statusColor.copy(alpha = 0.45f),
            content = {
                RmaClaimCardContent(
                    item = item,
                    context = context,
                    coroutineScope = coroutineScope,
                    repository = repository,
                    resolveClaimState = resolveClaimState,
                    statusColor = statusColor
                )
            }
        )
    }
}
