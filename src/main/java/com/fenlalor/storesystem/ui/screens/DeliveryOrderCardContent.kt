/*
 * Renders one delivery order as a card from the order and the UI state passed into the
 * constructor. The first block shows a header with the order number, customer, phone, shipping
 * fee, total and a tappable status pill. Below it are a tracking-code row that copies the code,
 * optional items, address, courier and tracking lines, and a scrollable row of contact buttons.
 * Tapping the status only writes this order into the shared statusPickOrder state, so whoever
 * observes that state reacts to it. Each contact button's click handler comes from
 * ContactMethodAction, built with the current shop name and the resolved shop phone.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.CoroutineScope

/**
 * محتوى بطاقة طلب التوصيل: بيانات الطلب، رمز التتبع القابل للنسخ، التفاصيل، وأزرار التواصل.
 */
class DeliveryOrderCardContent(
    private val order: DeliveryOrderItem,
    private val trackCode: String,
    private val trackUrl: String,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val core: StoreRepository,
    private val shopName: MutableState<String>,
    private val shopPhone: MutableState<String>,
    private val trackingBaseUrl: String,
    private val accent: Color,
    private val statusPickOrder: MutableState<DeliveryOrderItem?>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column. The
     * body wraps everything in its own padded Column, so the sections below are spaced 6dp apart
     * and inset 13dp from the card edge.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column only the width left after the spacer and the total
                // column. A long order number or customer name is then ellipsized on one line
                // instead of pushing the total off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${order.orderNo} • ${order.customerName}",
                        color = FenlalorColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A blank phone is replaced by the placeholder text. The shipping fee goes
                    // through fmtMoney, the same formatter used for the total.
                    Text(
                        "${order.phone.ifBlank { "بدون هاتف" }} • شحن ${fmtMoney(order.shippingFee)}",
                        color = FenlalorColors.textMuted,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.width(8.dp))
                // End alignment keeps the total and the status pill flush with the right edge of
                // the header row.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        fmtMoney(order.total),
                        color = FenlalorColors.gold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                    // الضغط على الحالة يفتح اختيار حالة التوصيل لهذا الطلب
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = accent.copy(alpha = 0.16f),
                        border = BorderStroke(0.9.dp, accent.copy(alpha = 0.45f)),
                        onClick = { statusPickOrder.value = order }
                    ) {
                        // The pill text is whatever the status type's toString returns, so
                        // changing that type changes what appears here.
                        Text(
                            order.status.toString(),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = accent,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // سطر رمز التتبع (قابل للنسخ)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = FenlalorColors.fieldBg,
                border = BorderStroke(0.9.dp, FenlalorColors.gold.copy(alpha = 0.35f)),
                onClick = {
                    clipboard.setText(AnnotatedString(trackCode))
                    Toast.makeText(context, "تم نسخ رمز التتبع", Toast.LENGTH_SHORT).show()
                }
            ) {
                // The tap handler on the enclosing Surface copies trackCode, not trackUrl, so the
                // clipboard gets the bare code even though a link is available.
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("🔗", fontSize = 13.sp)
                    // weight(1f) together with softWrap = false and one-line ellipsis lets the
                    // code shrink while both emoji markers stay visible at the row's ends.
                    Text(
                        trackCode, color = FenlalorColors.textSecondary, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
                    )
                    Text("📋", fontSize = 12.sp)
                }
            }

            // The items line is skipped entirely when the summary is blank, so no empty label is
            // shown.
            if (!order.itemsSummary.isBlank()) {
                Text("الأصناف: ${order.itemsSummary}", color = FenlalorColors.textSecondary, fontSize = 12.sp)
            }
            // listOfNotNull drops every blank field, and only the courier fields get a label. For
            // example, city "A", a blank address, courier "B" and a blank courier phone give "A •
            // المندوب/الشركة: B".
            val infoParts = listOfNotNull(
                order.city.takeIf { it.isNotBlank() },
                order.address.takeIf { it.isNotBlank() },
                order.courierName.takeIf { it.isNotBlank() }?.let { "المندوب/الشركة: $it" },
                order.courierPhone.takeIf { it.isNotBlank() }?.let { "هاتف المندوب: $it" }
            )
            // When all four fields are blank, the list is empty and no text line is added at all.
            if (infoParts.isNotEmpty()) {
                Text(infoParts.joinToString(" • "), color = FenlalorColors.cyan, fontSize = 11.sp, lineHeight = 16.sp)
            }
            // The guard ensures at least one of the two parts exists, so the joined text below is
            // never empty. If only the ETA is set, just the ETA part is shown, with no separator.
            if (!order.currentLocation.isBlank() || !order.etaDate.isBlank()) {
                val trackParts = listOfNotNull(
                    order.currentLocation.takeIf { it.isNotBlank() }?.let { "📌 الموقع: $it" },
                    order.etaDate.takeIf { it.isNotBlank() }?.let { "⏱ الوصول: $it" }
                )
                Text(trackParts.joinToString("  •  "), color = FenlalorColors.textMuted, fontSize = 11.sp)
            }

            // The divider separates the order details from the contact buttons.
            HorizontalDivider(thickness = 0.7.dp, color = FenlalorColors.borderSubtle.copy(alpha = 0.55f))

            // أزرار التواصل والمشاركة
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The shop phone typed into shopPhone wins. When it is blank, the company_phone setting is
                // used instead. This is read inside the item lambda, so every button picks up the
                // current value on recomposition.
                items(contactMethods) { m ->
                    val shopP = shopPhone.value.ifBlank { StoreErpRepository(context).getSetting("company_phone") }
                    // Fill and border both come from the method's colour, at 12% and 40% opacity.
                    // The click handler is built during composition from the customer phone, the
                    // resolved shop phone and shopName.value. A later change to the shop name
                    // therefore reaches the handler only after recomposition.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = contactMethodBg(m).copy(alpha = 0.12f),
                        border = BorderStroke(0.9.dp, contactMethodBg(m).copy(alpha = 0.4f)),
                        onClick = ContactMethodAction(m = m, phone = order.phone, shopP = shopP, shopName = shopName.value, order = order, context = context, trackCode = trackCode, trackingBaseUrl = trackingBaseUrl, trackLink = trackUrl, scope = scope, core = core)
                    ) {
                        // Each button stacks its icon above a short label, centred, with 2dp
                        // between them.
                        androidx.compose.foundation.layout.Column(
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // The label doubles as the icon's content description, so screen
                            // readers announce the same text that is shown.
                            androidx.compose.material3.Icon(
                                imageVector = contactMethodIcon(m),
                                contentDescription = contactMethodLabel(m),
                                tint = contactMethodBg(m),
                                modifier = Modifier.size(17.dp)
                            )
                            // The 8sp single-line label with no wrapping keeps every button one
                            // row tall. The LazyRow scrolls sideways when the buttons do not fit.
                            Text(contactMethodLabel(m), color = contactMethodBg(m), fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
                        }
                    }
                }
            }
        }
    }
}
