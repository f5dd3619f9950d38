/*
 * Renders one debt as a row: name, total, paid and date on the left, and on the right a settled
 * pill or a remaining-amount pill with an optional reminder button whose phone comes from the
 * shared customers state.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Phone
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
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import java.net.URLEncoder

/**
 * The caller passes remaining in, so the pill and the message use that value rather than
 * recomputing it from amount and paid.
 */
@Composable
internal fun DebtRowContent(
    remaining: Double,
    debt: DebtItem,
    context: Context,
    customers: MutableState<List<CustomerItem>>
) {
    // Debt row with status, remaining amount and a WhatsApp reminder button
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(debt.customerName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            Text("الإجمالي: ${fmtMoney(debt.amount)} • مسدد: ${fmtMoney(debt.paid)} • ${debt.debtDate}", color = FenlalorColors.textMuted, fontSize = 11.5.sp)
        }
        // Only a strictly positive remaining shows the amount; zero or negative falls through to
        // the settled pill.
        if (remaining > 0) {
            // Find customer phone for WhatsApp
            val custPhone = customers.value.firstOrNull { it.name.equals(debt.customerName, ignoreCase = true) }?.phone.orEmpty()
            // The first case-insensitive name match wins; no match or a blank phone gives an empty
            // string, so only the button is omitted and the amber pill still shows.
            if (custPhone.isNotBlank()) {
                // Non-digits are stripped and a leading 0 gets 2 prepended, e.g. "010-123" becomes
                // "2010123".
                IconButton(onClick = {
                    val ph = custPhone.filter { it.isDigit() }
                    val wa = if (ph.startsWith("0")) "2" + ph else ph
                    val msg = "مرحباً أستاذ ${debt.customerName}، تذكير لطيف بمبلغ المديونية المتبقي: ${fmtMoney(remaining)}. شاكرين حسن تعاونكم!"
                    runCatching {
                        // The message is URL-encoded as UTF-8 for the query string; runCatching
                        // discards failures such as no app handling the link, so the tap does
                        // nothing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa?text=${URLEncoder.encode(msg, "UTF-8")}")))
                    }
                }, Modifier.size(32.dp)) { Icon(Icons.Rounded.Phone, "Notify", tint = FenlalorColors.emerald, modifier = Modifier.size(18.dp)) }
            }
            StatusPill("متبقي ${fmtMoney(remaining)}", FenlalorColors.amber)
        } else {
            StatusPill("مُسوى ✓", FenlalorColors.emerald)
        }
    }
}
