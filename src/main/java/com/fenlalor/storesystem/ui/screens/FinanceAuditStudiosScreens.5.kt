/*
 * Shows and saves the two ETA connection values inside the screen's ETA card. The caller owns both
 * text states. The card reads them through the small reader functions and writes each keystroke
 * back, so the fields and the saved values come from the same state. Pressing the button launches
 * a coroutine that passes both strings to the repository and then confirms with a short toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SecurityExceptionItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers for the remembered states of the ETA and security screen.
private fun selectedIndexOf(state: MutableIntState): Int = state.intValue

/**
 * Internal rather than private, so code outside this file can read the same first-field text that
 * gets saved.
 */
internal fun etaPrimaryInputOf(state: MutableState<String>): String = state.value

internal fun etaSecondaryInputOf(state: MutableState<String>): String = state.value

private fun textValueOf(state: MutableState<String>): String = state.value

private fun salesOf(state: MutableState<List<SaleItem>>): List<SaleItem> = state.value

private fun securityExceptionsOf(state: MutableState<List<SecurityExceptionItem>>): List<SecurityExceptionItem> = state.value

private fun activityLogOf(state: MutableState<List<ActivityLogItem>>): List<ActivityLogItem> = state.value

private fun whatsappTemplatesOf(state: MutableState<List<WhatsappTemplateItem>>): List<WhatsappTemplateItem> = state.value

private fun shareSelectionOf(state: MutableState<Pair<SaleItem, List<SaleDetailItem>>>): Pair<SaleItem, List<SaleDetailItem>> = state.value

private fun selectedTemplateOf(state: MutableState<WhatsappTemplateItem>): WhatsappTemplateItem = state.value

private fun pendingTemplateOf(state: MutableState<WhatsappTemplateItem>): WhatsappTemplateItem = state.value

// Content of the ETA hero card: title, the two connection fields and the button that runs the ETA action in the background.
@Composable
private fun ColumnScope.EtaInvoiceCardContent(
    scope: CoroutineScope,
    repository: StoreErpRepository,
    context: Context,
    etaPrimary: MutableState<String>,
    etaSecondary: MutableState<String>
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("🏛 منظومة الفاتورة الإلكترونية المصرية (ETA v1.0)", color = FenlalorColors.goldSoft, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weights 1.4 to 1 give the first field about 58% of the row (1.4 / 2.4). Each
            // onValueChange writes straight into the caller's state. Without that write, the field
            // would keep showing its old text on the next composition.
            FenlalorTextField(etaPrimaryInputOf(etaPrimary), { etaPrimary.value = it }, Modifier.weight(1.4f), { Text("الرقم الضريبي") }, singleLine = true)
            FenlalorTextField(etaSecondaryInputOf(etaSecondary), { etaSecondary.value = it }, Modifier.weight(1f), { Text("كود الفرع") }, singleLine = true)
        }
        Button({
            // The save runs in the caller's scope, so the click handler returns at once. The toast
            // appears only after the save call returns, and not if it throws.
            scope.launch {
                // Both values are read when the button is pressed, not captured at composition, so
                // the latest edits are the ones saved.
                repository.saveEtaCredentials(etaPrimaryInputOf(etaPrimary), etaSecondaryInputOf(etaSecondary))
                Toast.makeText(context, "تم حفظ بيانات الربط مع المنظومة", Toast.LENGTH_SHORT).show()
            }
        }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.blue, contentColor = Color.White)) { Text("💾 حفظ بيانات الربط") }
    }
}
