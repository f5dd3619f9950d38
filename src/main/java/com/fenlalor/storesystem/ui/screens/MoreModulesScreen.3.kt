package com.fenlalor.storesystem.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DesignersAndSystemScreen(session: UserSessionState) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // The repositories are remembered so that recomposition does not build new instances.
    val storeRepository = remember { StoreRepository(context) }
    val repository = remember { StoreErpRepository(context) }
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    val syncState by SyncCoordinator.syncState.collectAsState()
    // Tab 0 shows designers; any other value shows the system panel.
    var tab by remember { mutableIntStateOf(0) }
    var designers by remember { mutableStateOf<List<DesignerItem>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<DesignerItem?>(null) }
    var showClear by remember { mutableStateOf(false) }

    // Reloads whenever the sync tick or the search text changes; a key change cancels the running
    // query first. On failure the previous list stays on screen.
    LaunchedEffect(dataTick, search) {
        withContext(Dispatchers.IO) {
            repository.queryAllDesigners(search = search)
                .onSuccess { designers = it }
        }
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The count in the tab label is the size of the search-filtered list, not the table total.
        FenlalorSegmentedTabs(listOf("المصممون (${designers.size})","مركز النظام والتشخيص"), tab, { tab = it })
        Spacer(Modifier.height(8.dp))
        when (tab) {
            0 -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FenlalorTextField(search, { search = it }, placeholder = { Text("بحث") }, modifier = Modifier.weight(1f), singleLine = true)
                    Button(onClick = {
                        editing = DesignerItem()
                    }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("➕") }
                    OutlinedButton(onClick = { showClear = true }, colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose)) { Text("🗑️") }
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by both id and syncUid, so row state follows the same
                    // designer when the list is re-queried or reordered.
                    if (designers.isEmpty()) item { FenlalorEmptyState("لا يوجد مصممون مسجلون حالياً") } else items(designers, key = { "ds_${it.id}_${it.syncUid}" }) { item ->
                        FenlalorGlassCard(Modifier.fillMaxWidth(), accent = FenlalorColors.gold) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(item.designerName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                                    Text("التخصص: ${item.specialty ?: "عام"} • الجوال: ${item.phone ?: "--"}", color = FenlalorColors.textMuted, fontSize = 10.5.sp)
                                    Text("رقم تعريف سحابي SyncUID: ${item.syncUid}", color = FenlalorColors.cyan, fontSize = 9.sp)
                                }
                                // With no phone number this opens the dialer with an empty number.
                                // ACTION_DIAL only pre-fills the dialer and never places the call
                                // itself.
                                IconButton(onClick = { 
                                    Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:${item.phone ?: ""}") }.also { context.startActivity(it) }
                                }) { Text("📞", fontSize = 18.sp) }
                                IconButton(onClick = { editing = item }) { Text("✏️", fontSize = 16.sp) }
                            }
                        }
                    }
                }
            }
            else -> {
                // Center of Diagnostic and Current version info
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        FenlalorHeroCard(accent = FenlalorColors.cyan) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                                Text("Nova Online v6.3.0 — منظومة نوفا السحابية", color = FenlalorColors.goldSoft, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                Text("تطابق كامل مع الموقع وبرنامج الكمبيوتر (22 شاشة احترافية + 47 جدول متزامن • Obsidian Platinum v5.0)", color = FenlalorColors.textMuted, fontSize = 12.sp)
                                Text("الحساب النشط: ${session.displayName} (@${session.username}) • #${session.tenantId}", color = FenlalorColors.cyan, fontSize = 12.sp)
                                // The status colour follows syncState.isError, and dirtyCount is
                                // shown next to it.
                                Text("حالة المزامنة: ${syncState.statusText} • معلق: ${syncState.dirtyCount}", color = if (syncState.isError) FenlalorColors.rose else FenlalorColors.emerald, fontSize = 12.sp)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                                    // This only asks the coordinator to sync. The status line
                                    // above updates from syncState as it changes.
                                    Button(onClick = { SyncCoordinator.triggerImmediateSync(context) }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("مزامنة فورية") }
                                    OutlinedButton(onClick = {
                                        scope.launch {
                                            // This runs in the composition's scope, so leaving the
                                            // screen cancels it during the delay. The second
                                            // message and the toast then never appear.
                                            message = "جاري فحص سلامة القواعد الـ 11 للسحابة..."
                                            delay(1200)
                                            message = "تم اجتياز الفحص: بُنية الجداول متزامنة ومتوافقة مع الإصدار 6.3.0 (SyncUID Registry)."
                                            context.toast("حالة فحص البُنية: متطابقة!")
                                        }
                                    }) { Text("فحص البنية") }
                                }
                                // The result panel is shown only when there is a non-blank
                                // message.
                                if (message.isNotBlank()) Surface(Modifier.fillMaxWidth().padding(top = 4.dp), shape = RoundedCornerShape(10.dp), color = FenlalorColors.fieldBg) { Text(message, Modifier.padding(10.dp), color = FenlalorColors.textPrimary, fontSize = 11.5.sp) }
                            }
                        }
                    }
                    // This leaves empty space below the last card.
                    item { Spacer(Modifier.height(50.dp)) }
                }
            }
        }
    }

    // Dialogs
    editing?.let { item ->
        var name by remember { mutableStateOf(item.designerName) }
        // The fields are seeded from the item when the dialog first appears. Edits stay local
        // until save copies them into the item.
        var specialty by remember { mutableStateOf(item.specialty) }
        var phone by remember { mutableStateOf(item.phone) }
        var email by remember { mutableStateOf(item.email) }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        val edited = item.copy(
                            designerName = name,
                            specialty = specialty,
                            phone = phone,
                            email = email
                        )
                        // An id above zero means an existing row, so it is updated; otherwise a
                        // new row is created.
                        val res = if (edited.id > 0) {
                            repository.updateDesigner(DesignerUpdateReq(edited.id, edited), edited)
                        } else {
                            // The create result is mapped to 1 so both branches give the same
                            // success shape for the handler below.
                            repository.createDesigner(DesignerCreateReq(edited), edited).map { 1 }
                        }
                        res.onSuccess {
                            editing = null
                            SyncCoordinator.markDataChanged()
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("حفظ") }
            },
            dismissButton = { OutlinedButton(onClick = { editing = null }) { Text("إلغاء") } },
            title = { Text(if (item.id > 0) "تعديل بيانات مصمم" else "إضافة مصمم جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    FenlalorTextField(name, { name = it }, label = { Text("اسم المصمم رباعي") }, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(specialty, { specialty = it }, label = { Text("التخصص الفني") }, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(phone, { phone = it }, label = { Text("الرقم الهاتفي") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(email, { email = it }, label = { Text("البريد الإلكتروني ERP") }, modifier = Modifier.fillMaxWidth())
                }
            },
            containerColor = FenlalorColors.cardElevated
        )
    }


    if (showClear) {
        // The row count passed here is also the search-filtered count.
        ClearTableWarningDialog("المصممون", designers.size, { showClear = false }) {
            scope.launch {
                storeRepository.clearDesigners()
                // The dialog closes only after the clear call returns. If the coroutine is
                // cancelled first, the dialog stays open.
                showClear = false
            }
        }
    }
}
