/*
 * Renders one designer as a card row inside a Column, showing the name, the specialty and phone,
 * an optional email, and dial, edit and delete buttons. The card keeps no state of its own. Edit
 * writes the item into a shared MutableState owned by the caller. Delete launches a coroutine on
 * the given scope that asks the designer DAO to mark the record pending deletion with the current
 * time.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DesignerCardContent(
    private val item: DesignerItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val repository: StoreRepository,
    private val state: MutableState<DesignerItem?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The weight(1f) column takes all width the icons leave, so the buttons stay at the
            // row's end. A blank specialty is replaced by a fixed fallback label. The phone is
            // printed even when blank, so empty specialty and phone give the label followed by a
            // bare bullet.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(item.designerName, color = FenlalorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("${item.specialty.ifBlank { "تصميم عام" }} • ${item.phone}", color = FenlalorColors.cyan, fontSize = 11.5.sp); if (item.email.isNotBlank()) Text(item.email, color = FenlalorColors.textMuted, fontSize = 11.sp) }
            // The dial button is only added when a phone exists. ACTION_DIAL opens the dialer with
            // the number filled in but places no call.
            if (item.phone.isNotBlank()) IconButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.phone))) }) { Icon(Icons.Filled.Call, contentDescription = null, tint = FenlalorColors.success) }
            // Edit only hands this item to whoever reads state; nothing is saved here.
            IconButton(onClick = { state.value = item }) { Icon(Icons.Filled.Edit, contentDescription = null, tint = FenlalorColors.cyan) }
            // The DAO call runs in scope's coroutine, so the click returns at once. The record is
            // keyed by syncUuid and stamped with the current epoch milliseconds.
            IconButton(onClick = { scope.launch { repository.designerDao.markPendingDelete(item.syncUuid, System.currentTimeMillis()) } }) { Icon(Icons.Filled.Delete, contentDescription = null, tint = FenlalorColors.danger) }
        }
    }
}
