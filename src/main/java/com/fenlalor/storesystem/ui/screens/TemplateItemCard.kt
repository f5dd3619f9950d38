/*
 * Draws one template as a card: a title with a category pill, the body text, and a row with send,
 * edit and delete controls. The card holds no state of its own. Send writes the item into the
 * caller's sendingTpl state. Edit and delete use click handlers built from the item, editingTpl,
 * scope and repository.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TemplateItemCard(item: WhatsappTemplateItem, scope: CoroutineScope, repository: EnterpriseStudiosRepository, sendingTpl: MutableState<WhatsappTemplateItem?>, editingTpl: MutableState<WhatsappTemplateItem?>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The title has weight 1f, so it takes whatever width the pill leaves, and the pill stays
        // at the row's end.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(item.title, modifier = Modifier.weight(1f), color = FenlalorColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold); StatusPill(item.category, FenlalorColors.emerald) }
        // The body has no maxLines, so the card grows with the length of the template text.
        Text(item.body, color = FenlalorColors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Send only records which item was chosen; the caller decides what to show from
            // sendingTpl. The weight lets this button fill the row beside the two fixed-size icon
            // buttons.
            Button(onClick = { sendingTpl.value = item }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))) { Icon(Icons.Filled.Send, null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(5.dp)); Text("إرسال للعميل", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1) }
            // SetEditingTemplateAction is called during composition, and the function it returns
            // becomes the click handler. It runs again on every recomposition of this card.
            IconButton(onClick = SetEditingTemplateAction(item, editingTpl)) { Icon(Icons.Filled.Edit, null, tint = FenlalorColors.info) }
            // Deleting is launched in the caller's scope on IO and happens at once, with no
            // confirmation step in this card.
            IconButton(onClick = DeleteTemplateAction(scope, repository, item)) { Icon(Icons.Filled.Delete, null, tint = FenlalorColors.error) }
        }
    }
}
