/*
 * Shows one scrolling form of settings cards, each saving on its own: shop details and the printer
 * address go through StoreErpRepository, the accent palette through FenlalorThemeState, and the
 * PIN lock straight to the private preferences. Shop details and the printer address are loaded on
 * the IO dispatcher each time SyncCoordinator.dataChangedTick changes, while the PIN fields are
 * read from preferences once, when the screen is first composed. Picking a printer takes two
 * steps: a button fills pairedPrinters, and while it is non-null a picker dialog is shown whose
 * choice is saved. Backup export and restore start here, but helper functions do the work.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: the shop's data on the receipt (store_settings), the Bluetooth receipt printer
 * (bt_printer_mac, read by the POS print), the tenant backup (export/share and restore from a file)
 * the app's accent palette (FenlalorThemeState) and the PIN lock MainActivity reads (prefs fenlalor_ui:
 * app_pin_enabled, app_pin_code).
 */
@Composable
fun SettingsScreen(session: UserSessionState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val erp = remember { StoreErpRepository(context) }
    val prefs = remember { context.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE) }

    val companyName = remember { mutableStateOf("") }
    val companyPhone = remember { mutableStateOf("") }
    val companyAddr = remember { mutableStateOf("") }
    val footerNote = remember { mutableStateOf("") }
    val printerMac = remember { mutableStateOf("") }
    // Null keeps the printer picker closed, and any list, even an empty one, opens it.
    val pairedPrinters = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    val pinEnabled = remember { mutableStateOf(prefs.getBoolean("app_pin_enabled", false)) }
    // A null from getString falls back to an empty code. These two values are not reloaded by the
    // tick, so they show what was stored when the screen opened, plus local edits.
    val pinCode = remember { mutableStateOf(prefs.getString("app_pin_code", "") ?: "") }

    // Reloaded after each save or restore (both tick dataChangedTick), so the fields show what is stored.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()
    LaunchedEffect(dataChangedTick) {
        withContext(Dispatchers.IO) {
            // Fills the four shop fields from the store settings. The printer address defaults to
            // an empty string when none is stored, which the card shows as its placeholder.
            loadCompanySettings(erp, companyName, companyPhone, companyAddr, footerNote)
            printerMac.value = erp.getSetting("bt_printer_mac", "")
        }
    }

    // OpenDocument gives a null uri when the user backs out of the picker, and then nothing is
    // restored.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreSettingsBackup(context, uri, erp) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FenlalorHeroCard(accent = FenlalorColors.gold) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🏪 بيانات المحل على الفاتورة", color = FenlalorColors.goldSoft, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
                FenlalorTextField(companyName.value, { companyName.value = it }, Modifier.fillMaxWidth(), { Text("اسم المحل") }, singleLine = true)
                FenlalorTextField(companyPhone.value, { companyPhone.value = it }, Modifier.fillMaxWidth(), { Text("رقم الهاتف") }, singleLine = true)
                FenlalorTextField(companyAddr.value, { companyAddr.value = it }, Modifier.fillMaxWidth(), { Text("العنوان") }, singleLine = true)
                FenlalorTextField(footerNote.value, { footerNote.value = it }, Modifier.fillMaxWidth(), { Text("تذييل الفاتورة") })
                // Each press starts a new save in the screen's scope with the field values current
                // at that moment.
                FenlalorPrimaryButton(text = "💾 حفظ إعدادات المحل", onClick = {
                    scope.launch { saveAndShowToast(context, erp, companyName, companyPhone, companyAddr, footerNote) }
                }, modifier = Modifier.fillMaxWidth())
            }
        }

        FenlalorCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🖨 طابعة الفواتير البلوتوث", color = FenlalorColors.cyan, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // ifBlank shows the placeholder for an empty or whitespace-only address.
                Text(printerMac.value.ifBlank { "لم يتم اختيار طابعة بعد" }, color = FenlalorColors.textMuted, fontSize = 12.sp)
                // Lists the paired printers right in the click handler on the main thread, and
                // storing the result opens the picker further down.
                FenlalorTonalButton(text = "اختيار طابعة مقترنة", onClick = {
                    pairedPrinters.value = ReceiptPrinter.listPairedPrinters(context)
                }, modifier = Modifier.fillMaxWidth(), color = FenlalorColors.cyan)
            }
        }

        FenlalorCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🗄 النسخ الاحتياطي", color = FenlalorColors.emerald, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                FenlalorPrimaryButton(text = "تصدير ومشاركة نسخة احتياطية", onClick = {
                    scope.launch { shareSettingsBackup(session, context, erp) }
                }, modifier = Modifier.fillMaxWidth())
                // The MIME list lets the document picker offer JSON, any text and raw binary
                // files. The chosen uri reaches restoreSettingsBackup through the launcher above.
                FenlalorTonalButton(text = "استعادة نسخة احتياطية من ملف", onClick = {
                    restoreLauncher.launch(arrayOf("application/json", "text/*", "application/octet-stream"))
                }, modifier = Modifier.fillMaxWidth(), color = FenlalorColors.amber)
            }
        }

        FenlalorCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🎨 النقش اللوني للتطبيق", color = FenlalorColors.gold, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // withIndex keeps each palette's position before chunked(2) splits the palettes
                // into rows of two, e.g. five palettes give rows of 2, 2 and 1. That position is
                // what the chip compares with accentIndex and passes to setAccentPalette.
                for (row in FenlalorThemeState.palettes.withIndex().chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for ((idx, palette) in row) {
                            FilterChip(FenlalorThemeState.accentIndex == idx, { FenlalorThemeState.setAccentPalette(context, idx) }, label = { Text(palette.nameAr) })
                        }
                    }
                }
            }
        }

        FenlalorCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("🔒 قفل التطبيق برقم سري", Modifier.weight(1f), color = FenlalorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    // The switch changes only local state, and nothing is stored until the save
                    // button below is pressed.
                    Switch(checked = pinEnabled.value, onCheckedChange = { pinEnabled.value = it })
                }
                // Digits only, up to 6, as the lock screen in MainActivity takes them.
                FenlalorTextField(pinCode.value, { if (it.length <= 6 && it.all { ch -> ch.isDigit() }) pinCode.value = it }, Modifier.fillMaxWidth(), { Text("الرقم السري (4-6 أرقام)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), visualTransformation = PasswordVisualTransformation())
                FenlalorPrimaryButton(text = "حفظ إعدادات القفل", onClick = {
                    // MainActivity locks only with a code of 4 digits or more.
                    if (pinEnabled.value && pinCode.value.length < 4) {
                        // Only an enabled lock is checked. A disabled lock is saved with whatever
                        // code is typed, e.g. two digits, and that code stays stored.
                        Toast.makeText(context, "الرقم السري يجب أن يكون 4 أرقام على الأقل", Toast.LENGTH_SHORT).show()
                    } else {
                        // Both keys go in one edit, so the flag and the code are written together.
                        // apply() writes them asynchronously.
                        prefs.edit().putBoolean("app_pin_enabled", pinEnabled.value).putString("app_pin_code", pinCode.value).apply()
                        Toast.makeText(context, if (pinEnabled.value) "تم تفعيل القفل بالرقم السري ✓" else "تم إيقاف القفل بالرقم السري", Toast.LENGTH_SHORT).show()
                    }
                }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    // The picker is composed while pairedPrinters holds a list, and the chosen address is saved
    // and confirmed with a toast.
    pairedPrinters.value?.let { printers ->
        BtPrinterPickerDialog(printers, pairedPrinters) { mac ->
            scope.launch {
                // Called from the screen's scope with no dispatcher switch here, and the toast
                // follows once it returns.
                saveBtPrinterMac(erp, mac)
                Toast.makeText(context, "تم حفظ طابعة الفواتير ✓", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
