/*
 * Renders one customer entry: a name and details block, the balance, then action buttons. The
 * statement button hands the shared statementTarget to a launcher, the chat button opens a
 * WhatsApp link, and the call button passes the customer on to a dialing action.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one customer row. The statement button fills statementTarget, which drives the statement
 * dialog.
 */
@Composable
internal fun ColumnScope.CustomerRowContent(
    customer: CustomerItem,
    scope: CoroutineScope,
    repository: StoreErpRepository,
    context: android.content.Context,
    statementTarget: androidx.compose.runtime.MutableState<CustomerStatementData?>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column all the width left over after the balance and buttons, so
        // long text cannot push the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = customer.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
            Text(
                text = buildString {
                    append("${customer.phone} • نقاط: ${customer.points}")
                    // A limit of zero or less adds nothing. For example, phone 0100 with 12 points
                    // and limit 0 shows only the phone and points, while a limit of 500 also
                    // appends the formatted limit.
                    if (customer.creditLimit > 0) append(" • حد ائتمان: ${fmtMoney(customer.creditLimit)}")
                },
                color = FenlalorColors.textMuted,
                fontSize = 11.5.sp
            )
        }
        // Balance turns red once it exceeds a configured credit limit
        Text(
            text = fmtMoney(customer.balance),
            color = if (customer.creditLimit > 0 && customer.balance > customer.creditLimit) FenlalorColors.rose else FenlalorColors.cyan,
            fontWeight = FontWeight.Bold
        )
        // The click handler is a StatementLoadLauncher object built from the scope, repository,
        // customer and shared statementTarget.
        IconButton(onClick = StatementLoadLauncher(scope, repository, customer, statementTarget)) { Icon(Icons.Rounded.ReceiptLong, contentDescription = "كشف حساب", tint = FenlalorColors.cyan) }

        // The chat and call buttons are left out when there is no phone number.
        if (customer.phone.isNotBlank()) {
            // Only digits and '+' are kept for the wa.me link, so "+20 100-123" becomes
            // "+20100123". runCatching ignores any failure to start the activity.
            IconButton(onClick = {
                val phone = customer.phone.filter { it.isDigit() || it == '+' }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone"))
                runCatching { context.startActivity(intent) }
            }) { Icon(Icons.Rounded.Chat, contentDescription = "واتساب", tint = FenlalorColors.green) }
            // DialPhoneAction receives this ColumnScope receiver along with the context and
            // customer.
            IconButton(onClick = DialPhoneAction(this, context, customer)) { callIcon() }
        }
    }
}
