/*
 * Shows a three-tab screen for tax invoicing, security auditing and WhatsApp templates. One
 * LaunchedEffect loads the tax settings, sales, security exceptions, activity logs and templates
 * from three repositories whenever the sync tick changes. The tabs render those lists from Compose
 * state. Three nullable state holders drive the dialogs, each shown when its value is non-null and
 * closed by setting it back to null: the ETA invoice preview, the template editor and the WhatsApp
 * composer. Writes run on Dispatchers.IO through coroutineScope, and toasts and dialog state
 * changes go back to the main thread.
 */
package com.fenlalor.storesystem.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SecurityExceptionItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.SectionHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes no parameters and builds its repositories from the local context, so every entry into
 * composition opens its own repository instances.
 */
@Composable
fun EtaAndSecurityScreen() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The remember calls keep each repository for as long as this composable stays in composition,
    // so recomposition does not construct new ones.
    val repo = remember { StoreRepository(context) }
    val erpRepo = remember { StoreErpRepository(context) }
    val studiosRepo = remember { EnterpriseStudiosRepository(context) }

    // Reload whenever synced data changes.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()
    // Tab index: 0 is the ETA tab, 1 the security tab, and every other value falls through to the
    // WhatsApp tab in the when below.
    var selectedTab by remember { mutableIntStateOf(0) }
    
    // Configurations state
    var etaRin by remember { mutableStateOf(erpRepo.getSetting("eta_rin", "")) }
    // These initial reads run on the main thread during the first composition. They give the
    // fields values straight away, before the LaunchedEffect replaces them with a fresh read on
    // IO.
    var etaActivityCode by remember { mutableStateOf(erpRepo.getSetting("eta_activity_code", "4741")) }
    var storeCompanyName by remember { mutableStateOf(erpRepo.getSetting("company_name", "متجر الواحة")) }
    
    // Lists state
    var sales by remember { mutableStateOf<List<SaleItem>>(emptyList()) }
    // All four lists start empty, so before the first load completes each tab shows its empty
    // state (the WhatsApp tab shows just the new-template button), and the tab counters read 0.
    var exceptions by remember { mutableStateOf<List<SecurityExceptionItem>>(emptyList()) }
    var logs by remember { mutableStateOf<List<ActivityLogItem>>(emptyList()) }
    var templates by remember { mutableStateOf<List<WhatsappTemplateItem>>(emptyList()) }
    
    // Dialog for ETA invoice print
    var etaInvoiceDialog by remember { mutableStateOf<Pair<SaleItem, List<SaleDetailItem>>?>(null) }
    
    // Template editor dialog
    var templateDialog by remember { mutableStateOf<WhatsappTemplateItem?>(null) }
    
    // Dialog for Sending WhatsApp
    var whatsappDialog by remember { mutableStateOf<WhatsappTemplateItem?>(null) }

    // Keyed on dataChangedTick, so this runs once on first composition and again each time the
    // tick emits a new value. A new tick cancels a load still in progress and starts over.
    LaunchedEffect(dataChangedTick) {
        // Every setting and list is read on the IO dispatcher, and the state vars are assigned
        // from there. Each assignment replaces a whole list, so the UI never sees one that is only
        // partly filled.
        withContext(Dispatchers.IO) {
            // Reloading also overwrites the fiscal text fields. Unsaved edits to the RIN or
            // activity code are lost when the tick changes.
            etaRin = erpRepo.getSetting("eta_rin", "")
            etaActivityCode = erpRepo.getSetting("eta_activity_code", "4741")
            storeCompanyName = erpRepo.getSetting("company_name", "متجر الواحة")
            sales = repo.getSales()
            exceptions = studiosRepo.getSecurityExceptions()
            logs = repo.getActivityLogs()
            // The templates list is reassigned only here, so a save or delete in the WhatsApp tab
            // shows up only after the tick changes again.
            templates = studiosRepo.getWhatsappTemplates()
        }
    }

    // Tabs sit at the top. Each branch below uses weight(1f) on its LazyColumn so the list fills
    // the height left under the tabs and spacer.
    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The counters come from the current list sizes, for example 3 exceptions gives the label
        // "الرقابة (3)".
        FenlalorSegmentedTabs(
            tabs = listOf(
                "ضرائب ETA",
                "الرقابة (${exceptions.size})",
                "واتساب (${templates.size})"
            ),
            selectedIndex = selectedTab,
            onTabSelected = { selectedTab = it }
        )
        Spacer(Modifier.height(8.dp))
        
        when (selectedTab) {
            0 -> { // ETA Tax Integration Tab
                // The fiscal settings card and the sales list scroll together in one LazyColumn.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Fiscal Profile Parameters Card
                    item {
                        FenlalorHeroCard(color = FenlalorColors.blue) {
                            SectionHeader(
                                title = "إعدادات الربط الفسكالي لمصلحة الضرائب المصرية",
                                subtitle = "بيانات المنشأة الضريبية المعتمدة لإصدار الفواتير الإلكترونية والربط بالـ ERP",
                                color = FenlalorColors.blue
                            )
                            // Holds the RIN exactly as typed. The Number keyboard is only a hint,
                            // so the field does not reject other characters.
                            FenlalorTextField(
                                value = etaRin,
                                onValueChange = { etaRin = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("الرقم الضريبي الموحد (RIN Serial)") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            FenlalorTextField(
                                value = etaActivityCode,
                                onValueChange = { etaActivityCode = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("كود النشاط المسجل (ETA Activity Code)") },
                                singleLine = true
                            )
                            
                            // Saves both fiscal values on IO and does not write them back into
                            // state. The fields keep showing the untrimmed text until the next
                            // reload.
                            Button(
                                onClick = {
                                    coroutineScope.launch(Dispatchers.IO) {
                                        // Values are trimmed before saving, so stray spaces around
                                        // a pasted RIN are not stored. The company name is never
                                        // saved from this screen.
                                        erpRepo.saveSetting("eta_rin", etaRin.trim())
                                        erpRepo.saveSetting("eta_activity_code", etaActivityCode.trim())
                                        // Toast must be shown from the main thread, so the call
                                        // switches back from IO before showing it.
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(context, "تم حفظ البيانات الضريبية Fiscal Profile بنجاح", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.blue, contentColor = Color.White)
                            ) {
                                Text("حفظ ملف المنشأة الفسكالي")
                            }
                        }
                    }
                    
                    // List of Official Invoices Sent / Ready
                    item {
                        SectionHeader(
                            title = "فواتير البيع وإصدار فواتير الضريبة الإلكترونية",
                            subtitle = "أحدث فواتير المبيعات بالمخزن الجاهزة للإصدار كفاتورة ضريبية رسمية ETA",
                            color = FenlalorColors.cyan
                        )
                    }
                    // A single empty-state row replaces the list when there are no sales.
                    if (sales.isEmpty()) {
                        item { EmptyStateText("لا توجد مبيعات مسجلة حالياً للإصدار الضريبي") }
                    } else {
                        // The key joins id and syncUid, so rows stay distinct as long as that pair
                        // is unique. LazyColumn throws on duplicate keys.
                        items(sales, key = { "eta_${it.id}_${it.syncUid}" }) { sale ->
                            FenlalorItemCard(
                                title = "فاتورة بيع رقم #${sale.id} — ${sale.customerName}",
                                subtitle = "التاريخ: ${sale.soldAt} • طريقة الدفع: ${if (sale.buyType == "credit") "آجل" else "كاش مباشر"}",
                                trailing = sale.total.toMoney(),
                                isIncome = true,
                                actionText = "إصدار إلكتروني PDF/ETA",
                                onPrint = {
                                    // Preview Tax Invoice Components
                                    coroutineScope.launch {
                                        // The sale's line items load on IO. Control then returns
                                        // to the main-thread scope, so the dialog opens only after
                                        // the details are ready.
                                        val details = withContext(Dispatchers.IO) { repo.saleDetails(sale.id) }
                                        etaInvoiceDialog = Pair(sale, details)
                                    }
                                }
                            )
                        }
                    }
                }
            }
            // Shows security exceptions first and the activity log after them, in one scrolling
            // list.
            1 -> { // Security exceptions and audit log tab
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        SectionHeader(
                            title = "رادار المخالفات والاستثناءات التلقائي",
                            subtitle = "${exceptions.size} تنبيه رقابي",
                            color = FenlalorColors.rose
                        )
                    }
                    if (exceptions.isEmpty()) {
                        item { EmptyStateText("ممتاز! لا يوجد محاولات تجاوز كبيرة مكتشفة. النظام الرقابي يعمل بكفاءة.") }
                    } else {
                        // Exceptions have no key, so their rows are identified by position in the
                        // list.
                        items(exceptions) { err ->
                            AlertCard(
                                title = err.type,
                                description = err.details,
                                resolutionNotes = err.resolutionNotes
                            )
                        }
                    }
                    
                    item {
                        SectionHeader(
                            title = "سجل التدقيق والعمليات الأمنية (Audit Log)",
                            subtitle = "آخر ${logs.size} إجراء",
                            color = FenlalorColors.cyan
                        )
                    }
                    if (logs.isEmpty()) {
                        item { EmptyStateText("لا توجد سجلات حركات نشطة.") }
                    } else {
                        // Log rows are keyed by id alone, so two logs with the same id would break
                        // the list.
                        items(logs, key = { "lg_${it.id}" }) { log ->
                            ActivityLogCard(
                                action = log.action,
                                details = log.details,
                                user = log.userName,
                                isDanger = log.isDanger,
                                timestamp = log.createdAt
                            )
                        }
                    }
                }
            }
            else -> { // WhatsApp Messaging & Templates Tab
                // Opens the editor with a default WhatsappTemplateItem. The editor treats any id
                // that is not above 0 as a new template.
                Button(
                    onClick = { templateDialog = WhatsappTemplateItem() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("+ قالب جديد")
                }
                Spacer(Modifier.height(8.dp))

                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Unlike the other tabs, no empty-state row is added here, so an empty
                    // template list shows only the button above.
                    items(templates, key = { "wa_${it.id}" }) { tpl ->
                        FenlalorItemCard(
                            title = tpl.title,
                            subtitle = "التصنيف: ${tpl.category}",
                            onEdit = { templateDialog = tpl },
                            onDelete = {
                                coroutineScope.launch(Dispatchers.IO) {
                                    // Deletes on IO. The visible list is not changed here; it
                                    // updates through the next tick reload.
                                    studiosRepo.deleteWhatsappTemplate(tpl.id)
                                }
                            },
                            actionText = "إرسال يدوي واتساب",
                            onPrint = {
                                // Manual send mode
                                whatsappDialog = tpl
                            }
                        )
                    }
                }
            }
        }
    }

    // --- DIALOGS RENDERING ---
    
    // 1. ETA invoice preview dialog
    if (etaInvoiceDialog != null) {
        // The non-null assertion holds because the if above already checked etaInvoiceDialog in
        // the same composition pass.
        val (sale, details) = etaInvoiceDialog!!
        // Treats the total as tax-inclusive. For example, a total of 114.0 gives a net of 100.0
        // and tax of 14.0, and a total of 50.0 gives about 43.86 net and 6.14 tax.
        val salesNet = sale.total / 1.14 // Total includes 14% tax
        val taxAmt = sale.total - salesNet
        
        // Both print buttons build the same A4 HTML, recomputing subtotal and tax the same way as
        // salesNet and taxAmt, with isQuote false and a fixed brn. They differ only in the print
        // job name ("ETA_Invoice_INV-7" versus "ETA_Invoice_7" for sale 7), and both close the
        // dialog after handing off to PressPrinterHelper.
        AlertDialog(
            onDismissRequest = { etaInvoiceDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text("فاتورة ضريبية ETA — INV-${sale.id}", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the current etaRin state, which may be edited text that has not been
                    // saved yet. The printed invoice uses the same state.
                    Text("الرقم الضريبي للمنشأة: $etaRin", color = FenlalorColors.textPrimary)
                    Text("العميل: ${sale.customerName}", color = FenlalorColors.textPrimary)
                    Text("الصافي قبل الضريبة: ${salesNet.toMoney()}", color = FenlalorColors.textPrimary)
                    Text("الضريبة 14%: ${taxAmt.toMoney()}", color = FenlalorColors.textPrimary)
                    Text("الإجمالي: ${sale.total.toMoney()}", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val html = buildEtaA4InvoiceHtml(
                            storeName = storeCompanyName,
                            rin = etaRin,
                            activityCode = etaActivityCode,
                            brn = "002",
                            customerName = sale.customerName,
                            sale = sale,
                            details = details,
                            subtotal = sale.total / 1.14,
                            tax = sale.total - sale.total / 1.14,
                            total = sale.total,
                            isQuote = false
                        )
                        PressPrinterHelper.printHtml(context, "ETA_Invoice_INV-${sale.id}", html)
                        etaInvoiceDialog = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.blue, contentColor = Color.White)
                ) {
                    Text("إصدار الفاتورة الضريبية A4")
                }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = {
                        val html = buildEtaA4InvoiceHtml(
                            storeName = storeCompanyName,
                            rin = etaRin,
                            activityCode = etaActivityCode,
                            brn = "002",
                            customerName = sale.customerName,
                            sale = sale,
                            details = details,
                            subtotal = sale.total / 1.14,
                            tax = sale.total - sale.total / 1.14,
                            total = sale.total,
                            isQuote = false
                        )
                        PressPrinterHelper.printHtml(context, "ETA_Invoice_${sale.id}", html)
                        etaInvoiceDialog = null
                    }) {
                        Text("طباعة A4 مباشرةً")
                    }
                    // Closes the dialog without printing.
                    TextButton(onClick = { etaInvoiceDialog = null }) {
                        Text("إغلاق")
                    }
                }
            }
        )
    }

    // 2. WhatsApp template editor dialog
    val editedTemplate = templateDialog
    // Copies the delegated state into a local val so Kotlin can smart-cast it. Smart casts do not
    // work on delegated properties.
    if (editedTemplate != null) {
        // remember has no key here. The state is created when this block enters composition and
        // discarded when templateDialog goes null, so each open starts from the chosen template's
        // values.
        var templateTitle by remember { mutableStateOf(editedTemplate.title) }
        // A blank category falls back to one of the five chip values, so a new template always
        // starts with one chip highlighted.
        var templateCategory by remember { mutableStateOf(editedTemplate.category.ifBlank { "عروض" }) }
        var templateBody by remember { mutableStateOf(editedTemplate.body) }

        // The title picks edit mode when the template id is above 0 and new mode otherwise. Both
        // cases save through the same repository call.
        AlertDialog(
            onDismissRequest = { templateDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text(
                    if (editedTemplate.id > 0L) "تعديل قالب واتساب" else "قالب واتساب جديد",
                    color = FenlalorColors.goldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(
                        value = templateTitle,
                        onValueChange = { templateTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("عنوان القالب") },
                        singleLine = true
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping a chip sets the category, and the matching chip turns emerald. A
                        // stored category outside these five highlights no chip but is kept unless
                        // another chip is tapped.
                        items(listOf("صيانة", "أقساط", "عروض", "شحن", "عام")) { cat ->
                            TextButton(onClick = { templateCategory = cat }) {
                                Text(
                                    cat,
                                    color = if (templateCategory == cat) FenlalorColors.emerald else FenlalorColors.textPrimary
                                )
                            }
                        }
                    }
                    FenlalorTextField(
                        value = templateBody,
                        onValueChange = { templateBody = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("نص الرسالة") },
                        singleLine = false,
                        minLines = 5
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // The copy keeps the original id and other fields and replaces only
                            // title, category and body. Title and body are trimmed first.
                            withContext(Dispatchers.IO) {
                                studiosRepo.saveWhatsappTemplate(
                                    editedTemplate.copy(
                                        title = templateTitle.trim(),
                                        category = templateCategory,
                                        body = templateBody.trim()
                                    )
                                )
                            }
                            // Runs on the main-thread scope after the IO save returns, so the
                            // editor stays open until the write finishes. If the save throws, it
                            // stays open.
                            templateDialog = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("حفظ القالب")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { templateDialog = null }) {
                    Text("إلغاء")
                }
            }
        )
    }

    // 3. WhatsApp Message Composition Dialog
    if (whatsappDialog != null) {
        // Like the ETA dialog, the assertion holds because of the null check just above.
        val tpl = whatsappDialog!!
        // These fields start empty each time the composer opens, because the block leaves
        // composition when whatsappDialog is cleared.
        var whatsappPhone by remember { mutableStateOf("") }
        var customerName by remember { mutableStateOf("") }
        var deviceName by remember { mutableStateOf("") }
        var amount by remember { mutableStateOf("") }
        // Fill the template placeholders, falling back to generic words when a field is blank
        val message = tpl.body
            .replace("{العميل}", customerName.ifBlank { "العميل الكريم" })
            .replace("{الجهاز}", deviceName.ifBlank { "الجهاز" })
            .replace("{المبلغ}", amount.ifBlank { "0" })

        // The message is rebuilt on every recomposition from the template body and the current
        // fields. For example, with the customer name left blank and amount "250", the customer
        // placeholder becomes the generic greeting and the amount placeholder becomes "250". The
        // confirm button passes the raw phone text and this message to WhatsappAutoSender, then
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { whatsappDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = {
                Text("إرسال: ${tpl.title}", color = FenlalorColors.emerald, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The phone number is sent exactly as typed, with no trimming or format check
                    // on this screen.
                    FenlalorTextField(
                        value = whatsappPhone,
                        onValueChange = { whatsappPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("رقم الموبايل المستهدف بالإرسال") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    FenlalorTextField(
                        value = customerName,
                        onValueChange = { customerName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("اسم العميل") },
                        singleLine = true
                    )
                    // Device and amount share one row, each taking half the width through
                    // weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(
                            value = deviceName,
                            onValueChange = { deviceName = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("الجهاز") },
                            singleLine = true
                        )
                        // The Decimal keyboard is only a hint. Whatever text is typed is placed
                        // into the message unchanged.
                        FenlalorTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("المبلغ") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                    // Shows the exact text that the confirm button sends, so users see each
                    // placeholder filled as they type.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = FenlalorColors.fieldBg
                    ) {
                        Text(
                            message,
                            modifier = Modifier.padding(10.dp),
                            color = FenlalorColors.textPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        WhatsappAutoSender.sendStructuredWhatsappReport(context, whatsappPhone, message)
                        whatsappDialog = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))
                ) {
                    Text("فتح الواتساب والإرسال")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { whatsappDialog = null }) {
                    Text("إلغاء")
                }
            }
        )
    }
}
