/*
 * Lists delivery orders for the chosen status filter and lets the user create or edit an order,
 * change its status, print a waybill, and reach the customer by WhatsApp, a call or the share
 * sheet. DeliveryOrdersScreen reloads the orders from EnterpriseStudiosRepository whenever the
 * sync tick or the filter changes, and loads the shop name and phone once from the ERP settings.
 * Two nullable states, editingOrder and statusPickOrder, drive the edit and status dialogs:
 * setting one to an order shows its dialog, and setting it back to null closes it. The message,
 * print and contact helpers build their text from the order and its tracking link at the moment of
 * the click.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.fmtMoney
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The tracking code is appended to this address to make the customer's tracking link. */
private const val DELIVERY_TRACKING_BASE_URL = "https://shop.example/track/"

/** حالات طلب الشحن؛ "الكل" للتصفية فقط. */
private val deliveryStatusFilters = listOf("الكل", "جديد", "تم الشحن", "مع المندوب", "تم التسليم", "مرتجع", "ملغي")

/** التوصيل والشحن: طلبات أونلاين بالدفع عند الاستلام (COD)، كود التتبع، بوليصة الشحن، حالة الشحنة وموقعها. */
@Composable
fun DeliveryOrdersScreen() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The three repositories are remembered, so recomposition reuses the same instances instead of
    // building new ones on every pass.
    val core = remember { StoreRepository(context) }
    val studio = remember { EnterpriseStudiosRepository(context) }
    val erp = remember { StoreErpRepository(context) }
    // Collecting the tick turns each data-change signal into a recomposition, and the
    // LaunchedEffect keyed on it then reloads the orders.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    // The filter starts on the first entry of deliveryStatusFilters, so the first load asks for
    // that value.
    val filterStatus = remember { mutableStateOf("الكل") }
    val orders = remember { mutableStateOf<List<DeliveryOrderItem>>(emptyList()) }
    val shopName = remember { mutableStateOf("") }
    val shopPhone = remember { mutableStateOf("") }
    // While one of these holds an order, its dialog is shown for that order. Setting it back to
    // null removes the dialog from composition.
    val editingOrder = remember { mutableStateOf<DeliveryOrderItem?>(null) }
    val statusPickOrder = remember { mutableStateOf<DeliveryOrderItem?>(null) }
    // Keyed on Unit, so the shop name and phone are read only once per screen entry and are not
    // refreshed by later sync ticks.
    LaunchedEffect(Unit) {
        // These values are kept in states because the waybill print and the contact messages read
        // shopName and shopPhone when they are clicked, not when the card is drawn.
        withContext(Dispatchers.IO) { shopName.value = erp.getSetting("company_name"); shopPhone.value = erp.getSetting("company_phone") }
    }
    // Every write ends in SyncCoordinator.notifyLocalDataChanged, so the tick reloads the list.
    LaunchedEffect(dataTick, filterStatus.value) {
        // A new tick or a filter change cancels a running load and starts a fresh one. The filter
        // text is handed to the repository exactly as selected.
        orders.value = withContext(Dispatchers.IO) { studio.getDeliveryOrders(filterStatus.value) }
    }
    // The list is read once here, so the keys and the row bodies below all index the same
    // snapshot.
    val list = orders.value

    Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A default DeliveryOrderItem opens the dialog in create mode; the dialog only treats an
        // id above zero as an existing order.
        FenlalorPrimaryButton(text = "+ طلب شحن جديد", onClick = { editingOrder.value = DeliveryOrderItem() }, modifier = Modifier.fillMaxWidth())
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip is keyed by its status string, which is distinct within the list. The item
            // body is invoked with this LazyItemScope and the index.
            items(deliveryStatusFilters.size, key = ChipsItemKeyAt({ it as String }, deliveryStatusFilters), contentType = ChipsItemContentTypeAt(ChipsItemNullKey, deliveryStatusFilters)) {
                ChipsItemContent(deliveryStatusFilters, filterStatus)(this, it)
            }
        }
        // The banner appears above an empty LazyColumn rather than replacing it.
        if (list.isEmpty()) EmptyStateBanner(Icons.Rounded.LocalShipping, "لا توجد طلبات شحن", "أضف طلباً جديداً بكود تتبع")
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are "dlv_" plus the order id. LazyColumn does not accept duplicate keys, so ids
            // must be unique within one loaded list.
            items(list.size, key = { "dlv_${list[it].id}" }) { i ->
                val order = list[i]
                // Falls back to the order number when no tracking number is set. Example:
                // trackingNo "" and orderNo "D-15" give code "D-15", and the link becomes the base
                // address followed by "D-15".
                val trackCode = order.trackingNo.ifBlank { order.orderNo }
                val trackUrl = DELIVERY_TRACKING_BASE_URL + trackCode
                // The accent drives both the card border here, at 45% alpha, and whatever the card
                // content does with it.
                val accent = deliveryStatusColor(order.status)
                // Tapping anywhere on the card opens the edit dialog for this exact order object.
                FenlalorCard(modifier = Modifier.clickable { editingOrder.value = order }, borderColor = accent.copy(alpha = 0.45f)) {
                    // Content is a member of DeliveryOrderCardContent, so it is called with that
                    // object as the receiver.
                    with(DeliveryOrderCardContent(order, trackCode, trackUrl, context, clipboard, scope, core, shopName, shopPhone, DELIVERY_TRACKING_BASE_URL, accent, statusPickOrder)) { Content() }
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().padding(start = 13.dp, end = 13.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = DeliveryOrderRowContent(order, trackCode, context, DELIVERY_TRACKING_BASE_URL, trackUrl, shopName, shopPhone, scope, core),
                    )
                }
            }
        }
    }

    // The dialogs are placed after the Column, so they draw over the list. Each one closes by
    // clearing its own state.
    editingOrder.value?.let { DeliveryOrderDialog(it, scope, studio, editingOrder) }
    statusPickOrder.value?.let { DeliveryStatusDialog(it, scope, studio, statusPickOrder) }
}

/**
 * Any status not named here, including "جديد" and unknown values, falls to amber.
 */
private fun deliveryStatusColor(status: String): Color = when (status) {
    "تم التسليم" -> FenlalorColors.emerald
    "تم الشحن", "مع المندوب" -> FenlalorColors.cyan
    "مرتجع", "ملغي" -> FenlalorColors.rose
    else -> FenlalorColors.amber
}

/**
 * The form fields are remembered without keys, so they take the order's values when the dialog
 * first enters composition. Because closing removes the dialog, every later open re-seeds them.
 */
@Composable
private fun DeliveryOrderDialog(o: DeliveryOrderItem, scope: CoroutineScope, studio: EnterpriseStudiosRepository, editing: MutableState<DeliveryOrderItem?>) {
    val context = LocalContext.current
    val cust = remember { mutableStateOf(o.customerName) }
    val ph = remember { mutableStateOf(o.phone) }
    val city = remember { mutableStateOf(o.city) }
    val addr = remember { mutableStateOf(o.address) }
    val itemsSum = remember { mutableStateOf(o.itemsSummary) }
    val courier = remember { mutableStateOf(o.courierName) }
    val courierPh = remember { mutableStateOf(o.courierPhone) }
    val curLoc = remember { mutableStateOf(o.currentLocation) }
    val eta = remember { mutableStateOf(o.etaDate) }
    val track = remember { mutableStateOf(o.trackingNo) }
    val notes = remember { mutableStateOf(o.notes) }
    // Zero or negative amounts start as an empty field instead of "0.0". Example: subtotal 150.0
    // shows "150.0", and 0.0 shows "".
    val sub = remember { mutableStateOf(if (o.subtotal > 0) o.subtotal.toString() else "") }
    val ship = remember { mutableStateOf(if (o.shippingFee > 0) o.shippingFee.toString() else "") }
    // This only chooses the keyboard. Any typed text is still accepted, and the parsing happens in
    // save.
    val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    // The only check is a non-blank customer name. Numbers that do not parse count as 0.0, so
    // "12,5" is saved as 0.0.
    val save = { sendWa: Boolean ->
        if (cust.value.isBlank()) {
            Toast.makeText(context, "أدخل اسم العميل", Toast.LENGTH_SHORT).show()
        } else {
            // The save runs in the screen's scope, not in one tied to the dialog. The editing
            // state is passed along with the form states, and the dialog itself closes here only
            // on dismiss or cancel.
            scope.launch {
                saveShipmentTracking(context, sendWa, o, sub.value.toDoubleOrNull() ?: 0.0, ship.value.toDoubleOrNull() ?: 0.0, studio, cust, ph, city, addr, itemsSum, courier, courierPh, curLoc, eta, track, notes, editing, DELIVERY_TRACKING_BASE_URL)
            }
        }
    }
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text(if (o.id > 0) "تعديل طلب ${o.orderNo}" else "طلب شحن جديد") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The fields are drawn in this list order. The label/state pairs let one loop bind
                // each text field to its own state.
                listOf("اسم العميل *" to cust, "هاتف العميل" to ph, "المدينة" to city, "العنوان" to addr, "الأصناف" to itemsSum).forEach { (label, st) ->
                    FenlalorTextField(value = st.value, onValueChange = { st.value = it }, label = { Text(label) }, singleLine = true)
                }
                FenlalorTextField(value = sub.value, onValueChange = { sub.value = it }, label = { Text("قيمة الأصناف") }, singleLine = true, keyboardOptions = number)
                FenlalorTextField(value = ship.value, onValueChange = { ship.value = it }, label = { Text("مصاريف الشحن") }, singleLine = true, keyboardOptions = number)
                // The tracking code field may be left blank; the label marks a blank value as
                // automatic.
                listOf("المندوب / شركة الشحن" to courier, "هاتف المندوب" to courierPh, "الموقع الحالي" to curLoc, "موعد الوصول المتوقع" to eta, "كود التتبع (فارغ = تلقائي)" to track, "ملاحظات" to notes).forEach { (label, st) ->
                    FenlalorTextField(value = st.value, onValueChange = { st.value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            Row {
                // Both buttons call the same save; only the sendWa flag differs.
                TextButton(onClick = { save(true) }) { Text("حفظ وإرسال") }
                TextButton(onClick = { save(false) }) { Text("حفظ") }
            }
        },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text("إلغاء") } },
    )
}

@Composable
private fun DeliveryStatusDialog(ord: DeliveryOrderItem, scope: CoroutineScope, studio: EnterpriseStudiosRepository, statusPickOrder: MutableState<DeliveryOrderItem?>) {
    val context = LocalContext.current
    // drop(1) removes the first filter entry, the "all" choice, so only real statuses can be
    // picked. This depends on that entry staying first.
    val statuses = deliveryStatusFilters.drop(1)
    // The dialog starts on the order's current status and location, so pressing update unchanged
    // resubmits the same values.
    val newStatus = remember { mutableStateOf(ord.status) }
    // The COD posting checkbox starts checked. Its state, not its value, is passed on, so the
    // update sees the last toggle.
    val postSafe = remember { mutableStateOf(true) }
    val locUpdate = remember { mutableStateOf(ord.currentLocation) }
    AlertDialog(
        onDismissRequest = { statusPickOrder.value = null },
        title = { Text("حالة الطلب ${ord.orderNo}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per status; picking a chip writes the choice into newStatus.
                    items(statuses.size) { FilterStatusItem(it, statuses, newStatus) }
                }
                FenlalorTextField(value = locUpdate.value, onValueChange = { locUpdate.value = it }, label = { Text("الموقع الحالي") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = postSafe.value, onCheckedChange = { postSafe.value = it })
                    // The amount shown is the order total as loaded, not the edited fields.
                    Text("ترحيل مبلغ COD للخزنة عند التسليم (${fmtMoney(ord.total)})", fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { applyDeliveryStatus(context, ord, newStatus.value, studio, postSafe, locUpdate, statusPickOrder, DELIVERY_TRACKING_BASE_URL) } }) { Text("تحديث") }
        },
        dismissButton = { TextButton(onClick = { statusPickOrder.value = null }) { Text("إلغاء") } },
    )
}

/** رسالة واتساب للعميل بحالة شحنته وكود تتبعها. */
internal fun buildShipmentWaMsg(baseUrl: String, name: String, code: String, status: String, total: Double, courier: String, city: String): String = buildString {
    // Lines are appended in this fixed order. The courier and city lines are skipped when blank.
    append("مرحباً أستاذ $name،\n")
    append("حالة شحنتك: $status\n")
    append("كود التتبع: $code\n")
    if (courier.isNotBlank()) append("المندوب / الشحن: $courier\n")
    if (city.isNotBlank()) append("المدينة: $city\n")
    // The amount due is the total passed in, formatted by fmtMoney.
    append("المطلوب عند الاستلام: ${fmtMoney(total)} ج.م\n")
    // The base URL and the code are joined with no separator, so the base must end with its own
    // slash, as DELIVERY_TRACKING_BASE_URL does.
    append("تتبع شحنتك: $baseUrl$code")
}

/** Opens a WhatsApp chat with the message; a local number starting with 0 gets the country code 2. */
internal fun openWhatsAppMessage(context: Context, phone: String, msg: String) {
    // Only digits are kept. Example: "010-123 45" becomes "01012345", which starts with 0 and so
    // becomes "201012345", leaving the leading 0 in place after the prefix.
    val digits = phone.filter { it.isDigit() }
    val wa = if (digits.startsWith("0")) "2$digits" else digits
    // runCatching also catches the failure thrown when no installed app can open the link, and
    // that failure shows the toast.
    runCatching {
        // URLEncoder applies form encoding in UTF-8, so spaces become '+' and line breaks are
        // percent-encoded.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa?text=${URLEncoder.encode(msg, "UTF-8")}")))
    }.onFailure {
        Toast.makeText(context, "تعذر فتح واتساب", Toast.LENGTH_SHORT).show()
    }
}

/** طباعة بوليصة الشحن باسم المتجر. */
internal class PrintWaybillAction(
    private val item: DeliveryOrderItem,
    private val trackUrl: String,
    private val trackCode: String,
    private val shopName: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    /**
     * shopName is read at click time, so a print after the settings load carries the loaded name.
     */
    override fun invoke() {
        val html = ReceiptPrinter.buildShippingWaybillHtml(shopName.value, "", item, trackUrl)
        // The print job is named "Waybill_" followed by the order number.
        ReceiptPrinter.printViaAndroidPrintManager(context, "Waybill_${item.orderNo}", html)
    }
}

/** Sends the customer the tracking code and link on WhatsApp. */
@Composable
internal fun DeliveryOrderInfoRow(order: DeliveryOrderItem, trackCode: String, context: Context, trackingBaseUrl: String) {
    // The message is built on click from the order's current status, total, courier and city.
    Surface(
        onClick = { openWhatsAppMessage(context, order.phone, buildShipmentWaMsg(trackingBaseUrl, order.customerName, trackCode, order.status, order.total, order.courierName, order.city)) },
        shape = RoundedCornerShape(10.dp),
        color = FenlalorColors.emerald.copy(alpha = 0.14f),
        border = BorderStroke(0.8.dp, FenlalorColors.emerald.copy(alpha = 0.42f)),
    ) {
        Text("إرسال التتبع واتساب")
    }
}

/** أزرار التواصل في بطاقة الطلب. */
internal val contactMethods = listOf("whatsapp", "call", "share")

/**
 * Anything other than "whatsapp" or "call" falls to the share label. contactMethodBg and
 * contactMethodIcon follow the same rule, so all three stay aligned with contactMethods.
 */
internal fun contactMethodLabel(m: String) = when (m) {
    "whatsapp" -> "واتساب"
    "call" -> "اتصال"
    else -> "مشاركة"
}

/**
 * Background color per contact method; the share fallback uses gold.
 */
internal fun contactMethodBg(m: String) = when (m) {
    "whatsapp" -> FenlalorColors.emerald
    "call" -> FenlalorColors.cyan
    else -> FenlalorColors.gold
}

/**
 * Icon per contact method; the share fallback also covers any unlisted value.
 */
internal fun contactMethodIcon(m: String): ImageVector = when (m) {
    "whatsapp" -> Icons.Rounded.Forum
    "call" -> Icons.Rounded.Call
    else -> Icons.Rounded.Share
}

/** The waybill text goes to the customer on WhatsApp or to the share sheet; "call" dials the customer. */
@Suppress("UNUSED_PARAMETER")
internal fun ContactMethodAction(m: String, phone: String, shopP: String, shopName: String, order: DeliveryOrderItem, context: Context, trackCode: String, trackingBaseUrl: String, trackLink: String, scope: CoroutineScope, core: StoreRepository): () -> Unit = {
    val text = ReceiptPrinter.buildShippingWaybillText(shopName, order, trackLink) + if (shopP.isNotBlank()) "\nللاستفسار: $shopP" else ""
    when (m) {
        "whatsapp" -> openWhatsAppMessage(context, phone, text)
        "call" -> runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        else -> runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)) }
    }
}
