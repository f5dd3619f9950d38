/*
 * Lists warranty (RMA) claims from EnterpriseStudiosRepository, filtered by a status picked from a
 * chip row, and opens dialogs to create or edit a claim or to set its status. The nullable states
 * editingClaim and resolveClaim drive the two dialogs: a non-null value shows a dialog and null
 * closes it. Writes run in the screen's coroutine scope through helpers, and the list reloads
 * whenever the sync tick or the filter changes. The first entry of rmaStatusFilters is never
 * offered as a status to set.
 */
package com.fenlalor.storesystem.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** حالات مطالبة الضمان؛ "الكل" للتصفية فقط. */
private val rmaStatusFilters = listOf("الكل", "مفتوح", "مرسل للتوكيل", "تم الاستبدال", "مرفوض", "مغلق")

/** ضمان الوكيل (RMA): مطالبات الضمان، إرسالها للتوكيل، الاستبدال أو الرفض وقرار التوكيل. */
@Composable
fun RmaClaimsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val core = remember { StoreRepository(context) }
    val studio = remember { EnterpriseStudiosRepository(context) }
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    val filterStatus = remember { mutableStateOf("الكل") }
    val claims = remember { mutableStateOf<List<RmaClaimItem>>(emptyList()) }
    val editingClaim = remember { mutableStateOf<RmaClaimItem?>(null) }
    val resolveClaim = remember { mutableStateOf<RmaClaimItem?>(null) }
    // Every write ends in SyncCoordinator.notifyLocalDataChanged, so the tick reloads the list.
    LaunchedEffect(dataTick, filterStatus.value) {
        // The current filter string is passed as is, first entry included, so getRmaClaims decides
        // what that entry means. If the effect restarts before the load returns, the older
        // coroutine is cancelled, so a stale result cannot overwrite a newer one.
        claims.value = withContext(Dispatchers.IO) { studio.getRmaClaims(filterStatus.value) }
    }
    val list = claims.value

    Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opens the claim dialog with a default RmaClaimItem; the dialog's title treats it as an
        // edit only when its id is above zero.
        FenlalorPrimaryButton(text = "+ مطالبة ضمان جديدة", onClick = { editingClaim.value = RmaClaimItem() }, modifier = Modifier.fillMaxWidth())
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each filter string is its own key, so the entries of rmaStatusFilters must stay
            // distinct, because a lazy list throws on duplicate keys.
            items(rmaStatusFilters.size, key = RmaClaimsItemsKeyLookupFirst({ it }, rmaStatusFilters), contentType = RmaClaimsItemsContentTypeLookupFirst(RmaClaimsItemsDefaultKeyFirst, rmaStatusFilters)) {
                RmaFilterChipItem(rmaStatusFilters, it, filterStatus)
            }
        }
        // The banner is drawn in addition to the empty LazyColumn, which still takes the remaining
        // height through its weight.
        if (list.isEmpty()) EmptyStateBanner(Icons.Rounded.Shield, "لا توجد مطالبات ضمان", "سجّل جهازاً معيباً لإرساله للتوكيل")
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from the claim id, e.g. id 7 gives "rma_7", so two claims with the same id
            // in one list would make the lazy list throw.
            items(list.size, key = RmaClaimsItemsKeyLookupSecond({ "rma_${it.id}" }, list), contentType = RmaClaimsItemsContentTypeLookupSecond(RmaClaimsItemsDefaultKeySecond, list)) {
                // Builds the card renderer for this index and invokes it at once with the item
                // scope, handing it both dialog states and the core repository.
                RmaClaimItemContent(list, editingClaim, context, scope, core, resolveClaim)(this, it)
            }
        }
    }

    // Each dialog is composed only while its state is non-null, and both can be on screen at once
    // if both states are set.
    editingClaim.value?.let { RmaClaimDialog(it, scope, studio, editingClaim) }
    resolveClaim.value?.let { RmaResolveDialog(it, scope, studio, resolveClaim) }
}

internal fun RmaFilterClick(s: String, filterStatus: MutableState<String>): () -> Unit = { filterStatus.value = s }

@Composable
internal fun RmaFilterLabel(s: String) { Text(s) }

@Composable
private fun RmaClaimDialog(item: RmaClaimItem, scope: CoroutineScope, studio: EnterpriseStudiosRepository, editingClaim: MutableState<RmaClaimItem?>) {
    val context = LocalContext.current
    val cust = remember { mutableStateOf(item.customerName) }
    val ph = remember { mutableStateOf(item.phone) }
    val dev = remember { mutableStateOf(item.deviceModel) }
    val imei = remember { mutableStateOf(item.serialImei) }
    val vend = remember { mutableStateOf(item.vendorName) }
    val issue = remember { mutableStateOf(item.issueDesc) }
    // A cost of zero or less starts as an empty field, e.g. 0.0 shows "" and 12.5 shows "12.5".
    val costS = remember { mutableStateOf(if (item.cost > 0) item.cost.toString() else "") }
    AlertDialog(
        onDismissRequest = { editingClaim.value = null },
        title = { Text(if (item.id > 0) "تعديل مطالبة ${item.claimNo}" else "مطالبة ضمان جديدة") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("اسم العميل" to cust, "هاتف العميل" to ph, "موديل الجهاز *" to dev, "السيريال / IMEI" to imei, "الوكيل / المورد" to vend, "وصف العيب" to issue).forEach { (label, st) ->
                    FenlalorTextField(value = st.value, onValueChange = { st.value = it }, label = { Text(label) }, singleLine = true)
                }
                // The decimal keyboard only suggests the input; the text is not filtered here, so
                // any conversion is left to the save helper.
                FenlalorTextField(value = costS.value, onValueChange = { costS.value = it }, label = { Text("التكلفة") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (dev.value.isBlank()) {
                    // Device model is the only required field, and spaces alone count as blank, so
                    // nothing is saved.
                    Toast.makeText(context, "أدخل موديل الجهاز", Toast.LENGTH_SHORT).show()
                } else {
                    // The helper gets the states themselves rather than their values, along with
                    // editingClaim.
                    scope.launch { saveRmaClaimInBackground(studio, item, cust, ph, dev, imei, vend, issue, costS, editingClaim) }
                }
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = { editingClaim.value = null }) { Text("إلغاء") } },
    )
}

@Composable
private fun RmaResolveDialog(claim: RmaClaimItem, scope: CoroutineScope, studio: EnterpriseStudiosRepository, resolveClaim: MutableState<RmaClaimItem?>) {
    // Seeded once from the claim's current notes and sent with whichever status button is pressed.
    val resNote = remember { mutableStateOf(claim.resolutionNotes) }
    AlertDialog(
        onDismissRequest = { resolveClaim.value = null },
        title = { Text("حالة المطالبة ${claim.claimNo}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FenlalorTextField(value = resNote.value, onValueChange = { resNote.value = it }, label = { Text("قرار التوكيل / ملاحظة") }, singleLine = true)
                // drop(1) leaves out the filter-only first entry, so one button is drawn per real
                // status. A press launches the update with that status and the note, which is why
                // the confirm button is empty.
                rmaStatusFilters.drop(1).forEach { st ->
                    FenlalorTonalButton(text = st, onClick = { scope.launch { updateRmaStatusInBackground(studio, claim, st, resNote, resolveClaim) } }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { resolveClaim.value = null }) { Text("إلغاء") } },
    )
}
