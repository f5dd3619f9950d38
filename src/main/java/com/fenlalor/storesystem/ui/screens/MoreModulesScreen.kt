package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.PendingProcurementItem
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import com.fenlalor.storesystem.ui.theme.fmtMoney

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.lazy.items

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PromosAndAlertsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so each repository is built once per composition instead of on every
    // recomposition.
    val storeRepository = remember { StoreRepository(context) }
    val erpRepo = remember { StoreErpRepository(context) }
    val enterpriseRepo = remember { EnterpriseStudiosRepository(context) }

    // Every reload of this screen is driven by this tick. The list state below is assigned only in
    // loadPromosAndAlerts.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()

    // Tab index 0 is low stock, 1 is promo codes and 2 is bundles. Any other value falls through
    // to the bundles branch.
    var subTabIndex by remember { mutableIntStateOf(0) } // 0: Low stock, 1: Promos, 2: Bundles
    var productsList by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    var promoCodesList by remember { mutableStateOf<List<PromoCodeItem>>(emptyList()) }
    var bundlesList by remember { mutableStateOf<List<ProductBundleItem>>(emptyList()) }

    var showAddPromoDialog by remember { mutableStateOf(false) }
    var showEditBundleDialog by remember { mutableStateOf<ProductBundleItem?>(null) }
    var showClearPromosWarning by remember { mutableStateOf(false) }

    // Reads all three lists in turn. It is called only from inside the IO context below.
    suspend fun loadPromosAndAlerts() {
        productsList = storeRepository.getProducts()
        promoCodesList = erpRepo.getPromoCodes()
        bundlesList = enterpriseRepo.getBundles()
    }

    // Reload the lists whenever the data-changed tick moves
    LaunchedEffect(dataChangedTick) {
        // The effect is keyed on the tick, so it runs on first composition and again on every
        // change. A newer tick cancels a load that is still running.
        withContext(Dispatchers.IO) {
            loadPromosAndAlerts()
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // Each tab title carries the current size of its list, so the counts change whenever the
        // lists reload.
        FenlalorSegmentedTabs(
            tabs = listOf(
                "النواقص (${productsList.size})",
                "الكوبونات (${promoCodesList.size})",
                "الباقات (${bundlesList.size})"
            ),
            selectedIndex = subTabIndex,
            onSelect = { subTabIndex = it }
        )

        Spacer(modifier = Modifier.height(8.dp))

        if (subTabIndex == 0) {
            // Low stock summary
            val requiredCapital = productsList.fold(0.0) { acc, p ->
                val shortQty = ((p.minStock * 2.0) - p.quantity).coerceAtLeast(1.0)
                acc + (shortQty * p.buyPrice)
            }
            // The card turns emerald when nothing is listed and amber otherwise. The count text
            // below switches colour on the same check.
            FenlalorCard(containerColor = if (productsList.isEmpty()) FenlalorColors.emerald.copy(alpha = 0.4f) else FenlalorColors.amber.copy(alpha = 0.5f)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text("أصناف بلغت حد إعادة الطلب", color = FenlalorColors.textMuted, fontSize = 11.5.sp)
                        Text("${productsList.size} صنف ناقص", color = if (productsList.isEmpty()) FenlalorColors.emerald else FenlalorColors.rose, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("تكلفة التوريد التقديرية", color = FenlalorColors.textMuted, fontSize = 11.sp)
                        Text(fmtMoney(requiredCapital), color = FenlalorColors.gold, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (productsList.isEmpty()) {
                    item {
                        FenlalorCard {
                            Text("مخزنك متوازن بالكامل! لا يوجد أي صنف بلغ حد الإعادة.", color = FenlalorColors.emerald, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
                        }
                    }
                } else {
                    // Lazy keys must be unique within the list or LazyColumn throws. The id plus
                    // syncUid pair, with a per-list prefix, keeps each row distinct.
                    items(productsList, key = { "low_${it.id}_${it.syncUid}" }) { p ->
                        FenlalorCard {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(p.name, color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
                                    Text("الحالي: ${apiFloat(p.quantity)} | حد الإعادة: ${p.minStock}", color = FenlalorColors.rose, fontSize = 11.5.sp)
                                }
                                Button(
                                    onClick = {
                                        scope.launch(Dispatchers.IO) {
                                            // A blank supplier is replaced with a general-supplier
                                            // label, so the procurement record never has an empty
                                            // supplier.
                                            val supplierName = p.supplier.ifBlank { "مورد عام" }
                                            storeRepository.upsertProcurement(
                                                PendingProcurementItem(
                                                    supplier = supplierName,
                                                    contact = p.phone,
                                                    productName = p.name,
                                                    quantityOrdered = (p.minStock * 2.0) - p.quantity,
                                                    estimatedUnitCost = p.buyPrice,
                                                    estimatedValue = ((p.minStock * 2.0) - p.quantity) * p.buyPrice,
                                                    status = "PENDING"
                                                )
                                            )
                                            // Toast must be shown on the main thread, so the call
                                            // switches back from IO after the write.
                                            withContext(Dispatchers.Main) {
                                                Toast.makeText(context, "تمت إضافة طلبية الشراء لكشف العهدة!", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.compactAction),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Text("طلب تزويد", fontSize = 10.5.sp)
                                }
                            }
                        }
                    }
                }
            }
        } else if (subTabIndex == 1) {
            // Promo Codes
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = { showAddPromoDialog = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) {
                    Text("إصدار كوبون خصم جديد")
                }
                OutlinedButton(
                    onClick = { showClearPromosWarning = true },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose)
                ) {
                    Text("محو")
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (promoCodesList.isEmpty()) {
                    item {
                        FenlalorCard {
                            Text("لا توجد كوبونات خصم نشطة حالياً.", color = FenlalorColors.textMuted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
                        }
                    }
                } else {
                    // Same key scheme as the low-stock list, with its own prefix.
                    items(promoCodesList, key = { "pr_${it.id}_${it.syncUid}" }) { promo ->
                        val context = LocalContext.current
                        FenlalorCard {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(promo.code, color = FenlalorColors.gold, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                                        // Copies just the code text to the system clipboard. The
                                        // label passed to ClipData is not shown in the list.
                                        IconButton(onClick = {
                                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                            val clip = android.content.ClipData.newPlainText("PromoCode", promo.code)
                                            cm.setPrimaryClip(clip)
                                            Toast.makeText(context, "تم نسخ الكوبون", Toast.LENGTH_SHORT).show()
                                        }, modifier = Modifier.size(24.dp)) {
                                            Icon(Icons.Default.ContentCopy, contentDescription = "نسخ الكوبون", tint = FenlalorColors.textMuted, modifier = Modifier.size(14.dp))
                                        }
                                    }
                                    // A blank description falls back to a default text chosen by
                                    // couponType.
                                    Text(promo.description.ifBlank { if (promo.couponType == "شحن مجاني") "إلغاء تكاليف الشحن" else "خصم كمي على فاتورتك" }, color = FenlalorColors.textMuted, fontSize = 11.sp)
                                    // The phone restriction line appears only when
                                    // allowedPhoneNumbers has content.
                                    if (promo.allowedPhoneNumbers.isNotBlank()) {
                                        Text("🔐 مخصص حصرياً لأرقام: ${promo.allowedPhoneNumbers}", color = FenlalorColors.amber, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Free shipping takes precedence over discountType. Otherwise
                                    // a percentage type shows "%", and any other type is shown as
                                    // a fixed amount.
                                    val discountLabel = if (promo.couponType == "شحن مجاني") "شحن مجاناً" else if (promo.discountType == "نسبة") "خصم ${apiFloat(promo.value)}%" else "خصم ${apiFloat(promo.value)} ر.ع"
                                    Text(discountLabel, color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold)
                                    Text("ينتهي: ${fmtDate(promo.expiryDate)}", color = FenlalorColors.textMuted, fontSize = 10.sp)
                                    IconButton(
                                        onClick = {
                                            scope.launch(Dispatchers.IO) {
                                                // Nothing here edits promoCodesList. The row
                                                // disappears only when loadPromosAndAlerts runs
                                                // again.
                                                erpRepo.deletePromoCode(promo.id)
                                                withContext(Dispatchers.Main) {
                                                    Toast.makeText(context, "تم مسح الكوبون من المسار", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        },
                                        modifier = Modifier.size(24.dp)
                                    ) {
                                        Icon(Icons.Default.Delete, contentDescription = null, tint = FenlalorColors.rose, modifier = Modifier.size(14.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Product bundles
            Button(
                onClick = { showEditBundleDialog = ProductBundleItem() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
            ) {
                Text("تصميم بالة مجمّعة (G-Bundle) جديدة")
            }
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (bundlesList.isEmpty()) {
                    item {
                        FenlalorCard {
                            Text("لا توجد باقات مجمعة مُصممة، صمم أول باقة اقتصادية الآن!", color = FenlalorColors.textMuted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
                        }
                    }
                } else {
                    // Same key scheme as the other lists, with the bundle prefix.
                    items(bundlesList, key = { "bnd_${it.id}_${it.syncUid}" }) { g ->
                        val context = LocalContext.current
                        FenlalorCard {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(g.bundleName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.ExtraBold)
                                    Text(g.itemsDesc, color = FenlalorColors.goldSoft, fontSize = 12.sp)
                                    Text("السعر الأصلي: ${fmtMoney(g.regularPrice)}", color = FenlalorColors.textMuted, fontSize = 10.sp, textDecoration = androidx.compose.ui.text.style.TextDecoration.LineThrough)
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(fmtMoney(g.bundlePrice), color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                        IconButton(onClick = { showEditBundleDialog = g }, modifier = Modifier.size(20.dp)) { Icon(Icons.Default.Edit, contentDescription = null, tint = FenlalorColors.goldSoft, modifier = Modifier.size(13.dp)) }
                                        IconButton(onClick = {
                                            scope.launch(Dispatchers.IO) {
                                                val allBundles = enterpriseRepo.getBundles().toMutableList()
                                                // A row is removed only when both id and bundleName
                                                // match the tapped bundle. The full list is then
                                                // written back in one go.
                                                allBundles.removeAll { it.id == g.id && it.bundleName == g.bundleName }
                                                enterpriseRepo.saveBundles(allBundles)
                                                withContext(Dispatchers.Main) {
                                                    Toast.makeText(context, "محيت الباقة المجمعة", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }, modifier = Modifier.size(20.dp)) { Icon(Icons.Default.Delete, contentDescription = null, tint = FenlalorColors.rose, modifier = Modifier.size(13.dp)) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Bundle editor dialog
    showEditBundleDialog?.let { g ->
        var bName by remember { mutableStateOf(g.bundleName) }
        var bDesc by remember { mutableStateOf(g.itemsDesc) }
        // A price of zero or below opens as an empty field rather than "0.0", so a new bundle
        // starts blank.
        var bRegPrice by remember { mutableStateOf(if (g.regularPrice > 0) g.regularPrice.toString() else "") }
        var bBundlePrice by remember { mutableStateOf(if (g.bundlePrice > 0) g.bundlePrice.toString() else "") }
        var bNotes by remember { mutableStateOf(g.notes) }

        AlertDialog(
            onDismissRequest = { showEditBundleDialog = null },
            containerColor = FenlalorColors.cardElevated,
            title = { Text(if (g.id > 0) "تعديل باقة مجمّعة" else "إنشاء باقة مجمّعة جديدة", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(value = bName, onValueChange = { bName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("اسم الباقة الاعلاني") }, singleLine = true)
                    FenlalorTextField(value = bDesc, onValueChange = { bDesc = it }, modifier = Modifier.fillMaxWidth(), label = { Text("محتوى الباقة (مثلاً: لتر حليب + 1 تمر)") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        FenlalorTextField(value = bRegPrice, onValueChange = { bRegPrice = it }, modifier = Modifier.weight(1f), label = { Text("إجمالي الأصلي (بوم)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(value = bBundlePrice, onValueChange = { bBundlePrice = it }, modifier = Modifier.weight(1f), label = { Text("سعر الحزمة (ر.ع)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                    FenlalorTextField(value = bNotes, onValueChange = { bNotes = it }, modifier = Modifier.fillMaxWidth(), label = { Text("ملاحظات تسويقية (اختياري)") })
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch(Dispatchers.IO) {
                            // A blank name returns without saving or closing, so the dialog stays
                            // open with no message.
                            if (bName.isBlank()) return@launch
                            val allBundles = enterpriseRepo.getBundles().toMutableList()
                            // Remove existing item if editing
                            allBundles.removeAll { g.id > 0 && it.id == g.id }
                            allBundles.add(
                                g.copy(
                                    bundleName = bName,
                                    itemsDesc = bDesc,
                                    regularPrice = bRegPrice.toDoubleOrNull() ?: 0.0,
                                    bundlePrice = bBundlePrice.toDoubleOrNull() ?: 0.0,
                                    notes = bNotes
                                )
                            )
                            // saveBundles receives the whole list. Each edit is therefore a
                            // read-modify-write of every bundle, not a single-row update.
                            enterpriseRepo.saveBundles(allBundles)
                            withContext(Dispatchers.Main) {
                                // The dialog closes only after the save has finished, switching
                                // back to Main for the state change.
                                showEditBundleDialog = null
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) {
                    Text("حفظ الباقة")
                }
            },
            dismissButton = { OutlinedButton(onClick = { showEditBundleDialog = null }) { Text("إلغاء") } }
        )
    }

    // Promo code dialog
    if (showAddPromoDialog) {
        // Default text for a new coupon. An expiry of "0" means no end date, as the field label
        // says.
        var code by remember { mutableStateOf("DEEB10") }
        var couponType by remember { mutableStateOf("نسبة") }
        var value by remember { mutableStateOf("10") }
        var expiry by remember { mutableStateOf("0") }

        AlertDialog(
            onDismissRequest = { showAddPromoDialog = false },
            containerColor = FenlalorColors.cardElevated,
            title = { Text("إصدار كوبون خصم حصري", color = FenlalorColors.gold, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Uppercased and stripped of spaces on every keystroke, so the stored code
                    // never contains a space.
                    FenlalorTextField(value = code, onValueChange = { code = it.uppercase().replace(" ", "") }, label = { Text("رمز الكوبون (بحروف انجليزية كبيرة)") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = couponType == "نسبة", onClick = { couponType = "نسبة" })
                            Text("خصم نسبة مئوية (%)", color = FenlalorColors.textPrimary, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = couponType == "شحن مجاني", onClick = { couponType = "شحن مجاني" })
                            Text("ميزة شحن مجاني", color = FenlalorColors.textPrimary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // The value field is shown only for percentage coupons. Switching type hides
                    // it but keeps its text.
                    if (couponType == "نسبة") {
                        // Keeps only digits and dots, so several dots can still get through. Those
                        // end up as 0.0 when parsed on confirm.
                        FenlalorTextField(value = value, onValueChange = { value = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text("قيمة الخصم بالنسبة") }, modifier = Modifier.fillMaxWidth())
                    }
                    // Only digits are accepted. An empty field parses to 0 on confirm, which means
                    // open-ended.
                    FenlalorTextField(value = expiry, onValueChange = { expiry = it.filter { c -> c.isDigit() } }, label = { Text("الصلاحية (عدد الأيام، 0 مفتوح)") }, modifier = Modifier.fillMaxWidth())
                    Text("يتم ضبط التوجيه (customEntry) لتوجيه العملاء لنموذج دفع PayNow المتصل بنا ذكياً.", color = FenlalorColors.textMuted, fontSize = 10.sp)
                }
            },
            confirmButton = {
                val context = LocalContext.current
                Button(
                    onClick = {
                        if (code.isBlank()) {
                            Toast.makeText(context, "أدخل رمز الكوبون", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch(Dispatchers.IO) {
                            // value is parsed even for a free-shipping coupon, where its field is
                            // hidden, so the last text typed is still saved. Text that does not
                            // parse, such as "1.2.3" or an empty field, is saved as 0.0.
                            val valuePercent = value.toDoubleOrNull() ?: 0.0
                            val daysExp = expiry.toIntOrNull() ?: 0
                            // discountType is always written as the percentage type, whichever
                            // radio button was chosen. The card label therefore reads these
                            // coupons as percentages unless couponType is free shipping.
                            erpRepo.savePromoCode(
                                PromoCodeItem(
                                    code = code,
                                    couponType = couponType,
                                    discountType = "نسبة",
                                    value = valuePercent,
                                    expiryDays = daysExp
                                )
                            )
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "تم إصدار الكوبون بنجاح وبث الشحنة!", Toast.LENGTH_SHORT).show()
                                // The dialog closes only after savePromoCode has returned.
                                showAddPromoDialog = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) {
                    Text("تأكيد الإصدار")
                }
            },
            dismissButton = { OutlinedButton(onClick = { showAddPromoDialog = false }) { Text("إلغاء") } }
        )
    }

    if (showClearPromosWarning) {
        ClearTableWarningDialog(
            tableNameAr = "أكواد العروض والخصومات",
            rowsCount = promoCodesList.size,
            onDismiss = { showClearPromosWarning = false },
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // The dialog closes only once the clear call has returned. promoCodesList is
                    // not touched here.
                    storeRepository.mockClearTable("promo_codes")
                    withContext(Dispatchers.Main) {
                        showClearPromosWarning = false
                    }
                }
            }
        )
    }
}
