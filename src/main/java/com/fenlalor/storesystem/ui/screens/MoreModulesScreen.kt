/*
 * Builds two Compose screens. The first has three sub-tabs: low-stock products, promo codes and
 * product bundles. The second lists designers and shows a sync and diagnostics panel. Each screen
 * creates its repositories with remember and loads its lists on Dispatchers.IO inside a
 * LaunchedEffect keyed on SyncCoordinator.dataChangedTick; the designer list is also keyed on its
 * search text. Saves, toggles and deletes go through the repositories or helper calls launched in
 * the composition's coroutine scope, and no handler edits a visible list in place: a list changes
 * only when its effect runs again. Each dialog is open while its boolean is true or its item is
 * non-null, and setting it back to false or null closes it.
 */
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
import androidx.compose.material3.Switch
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
import com.fenlalor.storesystem.ui.theme.fmtQty

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.lazy.items

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Surface
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import kotlinx.coroutines.delay

/**
 * Shows the three-tab promos and alerts screen and the dialogs for adding a promo code, editing a
 * bundle and clearing all promo codes. Each dialog is drawn after the main column whenever its
 * flag or item is set.
 */
@Composable
fun PromosAndAlertsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The three repositories are built once per composition from the same context, and all the
    // queries and writes below use these instances.
    val storeRepository = remember { StoreRepository(context) }
    val erpRepo = remember { StoreErpRepository(context) }
    val enterpriseRepo = remember { EnterpriseStudiosRepository(context) }

    // dataChangedTick is the only trigger for reloading this screen's data, so a write that does
    // not move it leaves the shown lists as they were.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()

    var subTabIndex by remember { mutableIntStateOf(0) } // 0: Low stock, 1: Promos, 2: Bundles
    var productsList by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    var promoCodesList by remember { mutableStateOf<List<PromoCodeItem>>(emptyList()) }
    var bundlesList by remember { mutableStateOf<List<ProductBundleItem>>(emptyList()) }

    // showEditBundleDialog holds the bundle being edited, and non-null means the dialog is open.
    // The two booleans open the add-promo dialog and the clear warning.
    var showAddPromoDialog by remember { mutableStateOf(false) }
    var showEditBundleDialog by remember { mutableStateOf<ProductBundleItem?>(null) }
    var showClearPromosWarning by remember { mutableStateOf(false) }

    // The three queries run one after another. Each assignment replaces its state as soon as its
    // own query returns, so the tab counts can update one at a time.
    suspend fun loadPromosAndAlerts() {
        productsList = storeRepository.getProducts("", true)
        promoCodesList = erpRepo.getPromoCodes()
        bundlesList = enterpriseRepo.getProductBundles()
    }

    // Reload the lists whenever the data-changed tick moves
    LaunchedEffect(dataChangedTick) {
        // If the tick moves again while this is running, the effect is cancelled and restarted, so
        // only the newest load finishes. IO keeps the database work off the main thread.
        withContext(Dispatchers.IO) {
            loadPromosAndAlerts()
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // Each tab label embeds the current size of its list. A label therefore reads 0 until the
        // first load completes.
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
                // Each product adds the cost of restocking to twice its minStock, with at least
                // one unit counted. For example, minStock 5, quantity 3 and buyPrice 2.0 give (10
                // − 3) × 2.0 = 14.0. With quantity 12, the raw result of −2 is raised to 1, so
                // that product adds only its buyPrice.
                acc + (shortQty * p.buyPrice)
            }
            // The card turns emerald when the list is empty and amber otherwise. Every product
            // that getProducts("", true) returns is counted as short.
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
            // weight(1f) lets the list take the height left under the summary card inside the
            // outer Column. Each of the three tabs uses the same pattern.
            LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (productsList.isEmpty()) {
                    item {
                        FenlalorCard {
                            Text("مخزنك متوازن بالكامل! لا يوجد أي صنف بلغ حد الإعادة.", color = FenlalorColors.emerald, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
                        }
                    }
                } else {
                    // LazyColumn keys must be unique, so the key combines id and syncUid. Two rows
                    // sharing both values would break the list.
                    items(productsList.size, key = { "low_${productsList[it].id}_${productsList[it].syncUid}" }) { i ->
                        PromoItemContent(this, productsList, i, scope, storeRepository, context)
                    }
                }
            }
        } else if (subTabIndex == 1) {
            // Promo Codes
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This only opens the add-promo dialog; nothing is written until that dialog is
                // confirmed.
                Button(
                    onClick = { showAddPromoDialog = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))
                ) {
                    Text("إصدار كوبون خصم جديد")
                }
                // This opens a warning dialog rather than clearing anything right away. The actual
                // clear runs from that dialog's onConfirm.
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
                    // Each coupon card is keyed by id and syncUid, the same uniqueness rule as the
                    // low-stock rows.
                    items(promoCodesList, key = { "pr_${it.id}_${it.syncUid}" }) { promo ->
                        val context = LocalContext.current
                        FenlalorCard {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Text(promo.code, color = FenlalorColors.gold, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                                        // Copies the code as plain text with the label "PromoCode"
                                        // to the system clipboard through ClipboardManager, then
                                        // confirms with a short toast.
                                        IconButton(onClick = {
                                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                            val clip = android.content.ClipData.newPlainText("PromoCode", promo.code)
                                            cm.setPrimaryClip(clip)
                                            Toast.makeText(context, "تم نسخ الكوبون", Toast.LENGTH_SHORT).show()
                                        }, modifier = Modifier.size(24.dp)) {
                                            Icon(Icons.Default.ContentCopy, contentDescription = "نسخ الكوبون", tint = FenlalorColors.textMuted, modifier = Modifier.size(14.dp))
                                        }
                                    }
                                    Text("خصم كمي على فاتورتك", color = FenlalorColors.textMuted, fontSize = 11.sp)
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // A percentage type shows "%", and any other type is shown as
                                    // a fixed amount.
                                    val discountLabel = if (promo.discType == "نسبة") "خصم ${fmtQty(promo.discValue)}%" else "خصم ${fmtQty(promo.discValue)} ر.ع"
                                    Text(discountLabel, color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold)
                                    // The switch shows promo.isActive from the loaded list and
                                    // does not flip on its own. Its shown position changes only
                                    // after the list reloads. The change callback is the value
                                    // returned by PromoCodeSaveHandler for this promo.
                                    Switch(checked = promo.isActive, onCheckedChange = PromoCodeSaveHandler(scope, erpRepo, promo))
                                    IconButton(
                                        onClick = {
                                            scope.launch(Dispatchers.IO) {
                                                // The delete action is built for this promo and
                                                // invoked at once on the IO dispatcher. The toast is
                                                // posted back on Main because Toast must be shown
                                                // from the main thread.
                                                PromoCodeDeleteRecord(storeRepository, promo)()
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
                    // Bundle rows are keyed by id and syncUid, the same uniqueness rule as the
                    // other lists.
                    items(bundlesList, key = { "bnd_${it.id}_${it.syncUid}" }) { g ->
                        val context = LocalContext.current
                        FenlalorCard {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(g.bundleName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.ExtraBold)
                                    Text(g.itemsDesc, color = FenlalorColors.goldSoft, fontSize = 12.sp)
                                    // The regular price is drawn with a line through it so the
                                    // bundle price beside it reads as the offer.
                                    Text("السعر الأصلي: ${fmtMoney(g.regularPrice)}", color = FenlalorColors.textMuted, fontSize = 10.sp, textDecoration = androidx.compose.ui.text.style.TextDecoration.LineThrough)
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(fmtMoney(g.bundlePrice), color = FenlalorColors.emerald, fontWeight = FontWeight.ExtraBold, fontSize = 15.5.sp)
                                    // The whole bundle as loaded is passed to toggleProductBundle
                                    // on IO. Like the coupon switch, its shown position follows
                                    // the next reload.
                                    Switch(checked = g.isActive, onCheckedChange = { scope.launch(Dispatchers.IO) { enterpriseRepo.toggleProductBundle(g) } })
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                        // The edit button puts this bundle into
                                        // showEditBundleDialog. The new-bundle button above puts a
                                        // default ProductBundleItem there instead. The dialog
                                        // title picks edit or create from whether the id is above
                                        // zero.
                                        IconButton(onClick = { showEditBundleDialog = g }, modifier = Modifier.size(20.dp)) { Icon(Icons.Default.Edit, contentDescription = null, tint = FenlalorColors.goldSoft, modifier = Modifier.size(13.dp)) }
                                        IconButton(onClick = {
                                            scope.launch(Dispatchers.IO) {
                                                // The delete goes through storeRepository with the
                                                // table name "product_bundles" and the bundle id,
                                                // not through enterpriseRepo, which loads and saves
                                                // bundles.
                                                storeRepository.deleteRecordSoft("product_bundles", g.id)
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
        // The fields are seeded from g when the dialog enters composition. Closing sets the state
        // to null and drops these values, so each opening starts again from the chosen bundle.
        var bDesc by remember { mutableStateOf(g.itemsDesc) }
        // A price of zero or less starts as an empty field rather than "0.0". An empty field saves
        // back as 0.0.
        var bRegPrice by remember { mutableStateOf(if (g.regularPrice > 0) g.regularPrice.toString() else "") }
        var bBundlePrice by remember { mutableStateOf(if (g.bundlePrice > 0) g.bundlePrice.toString() else "") }
        var bNotes by remember { mutableStateOf(g.notes) }

        // Dismissing by tapping outside or pressing Cancel drops every edit, because only the
        // confirm button writes.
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
                            // A blank name ends the coroutine before saving. The dialog stays open
                            // and no message is shown. Prices that do not parse, such as "" or
                            // "1,5", are saved as 0.0.
                            if (bName.isBlank()) return@launch
                            // An id above zero updates that bundle; otherwise a new one is added.
                            enterpriseRepo.saveProductBundle(
                                g.copy(
                                    bundleName = bName,
                                    itemsDesc = bDesc,
                                    regularPrice = bRegPrice.toDoubleOrNull() ?: 0.0,
                                    bundlePrice = bBundlePrice.toDoubleOrNull() ?: 0.0,
                                    notes = bNotes
                                )
                            )
                            // The dialog is closed only after the save returns. It is switched
                            // back to Main because it runs inside the IO coroutine.
                            withContext(Dispatchers.Main) {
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
        // These defaults fill the form every time the dialog opens. They are remembered only while
        // the dialog is in composition.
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
                    // Each keystroke is uppercased and has its spaces removed, so typing "deeb 10"
                    // leaves "DEEB10" in the field.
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
                    // The value field is hidden for free shipping, but its text is kept. Switching
                    // back shows the last typed value.
                    if (couponType == "نسبة") {
                        FenlalorTextField(value = value, onValueChange = { value = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text("قيمة الخصم بالنسبة") }, modifier = Modifier.fillMaxWidth())
                    }
                    // Only digits are kept, so the expiry text is always empty or a whole number
                    // of days.
                    FenlalorTextField(value = expiry, onValueChange = { expiry = it.filter { c -> c.isDigit() } }, label = { Text("الصلاحية (عدد الأيام، 0 مفتوح)") }, modifier = Modifier.fillMaxWidth())
                    Text("يتم ضبط التوجيه (customEntry) لتوجيه العملاء لنموذج دفع PayNow المتصل بنا ذكياً.", color = FenlalorColors.textMuted, fontSize = 10.sp)
                }
            },
            confirmButton = {
                val context = LocalContext.current
                Button(
                    onClick = {
                        if (code.isBlank()) {
                            // The blank check runs on the main thread before any coroutine starts.
                            // An empty code shows a toast and leaves the dialog open.
                            Toast.makeText(context, "أدخل رمز الكوبون", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch(Dispatchers.IO) {
                            // value is parsed only for a percentage coupon; a free-shipping coupon
                            // saves 0.0. Text that does not parse, such as "1.2.3" or an empty
                            // field, is saved as 0.0.
                            val valuePercent = if (couponType == "نسبة") (value.toDoubleOrNull() ?: 0.0) else 0.0
                            val daysExp = expiry.toIntOrNull() ?: 0
                            // discType is written as the chosen radio option, and the expiry is
                            // not stored.
                            erpRepo.savePromoCode(
                                PromoCodeItem(
                                    code = code,
                                    discType = couponType,
                                    discValue = valuePercent
                                )
                            )
                            // The success toast and the dialog close both run on Main after
                            // savePromoCode returns. The new code appears in the list only once
                            // the data tick triggers a reload.
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "تم إصدار الكوبون بنجاح وبث الشحنة!", Toast.LENGTH_SHORT).show()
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

    // The warning shows how many codes are currently loaded.
    if (showClearPromosWarning) {
        ClearTableWarningDialog(
            tableName = "أكواد العروض والخصومات",
            itemsCount = promoCodesList.size,
            onDismiss = { showClearPromosWarning = false },
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // The warning stays open until clearPromoCodeTable returns on IO, and is then
                    // closed on Main.
                    clearPromoCodeTable(storeRepository)
                    withContext(Dispatchers.Main) {
                        showClearPromosWarning = false
                    }
                }
            }
        )
    }
}

/**
 * Shows the designers tab, with search, add, call, edit, delete and clear, and the system tab. The
 * system tab shows the signed-in session, sync state, an immediate-sync button and a diagnostics
 * check, plus the designer editor and clear dialogs.
 */
@Composable
fun DesignersAndSystemScreen(session: UserSessionState) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // storeRepository handles the delete and clear helpers, and repository (StoreErpRepository)
    // handles querying and saving designers.
    val storeRepository = remember { StoreRepository(context) }
    val repository = remember { StoreErpRepository(context) }
    // dataTick triggers designer reloads. syncState feeds the status line on the system tab and is
    // collected even while the designers tab is showing.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    val syncState by SyncCoordinator.syncState.collectAsState()
    var tab by remember { mutableIntStateOf(0) }
    var designers by remember { mutableStateOf<List<DesignerItem>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    // Message, editing and clear-dialog state are each kept as a MutableState object with a
    // delegated var beside it. The var serves reads and writes here, and the object itself can be
    // passed to helpers such as loadSyncDiagnostics and saveDesignerAndClose.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val editingState = remember { mutableStateOf<DesignerItem?>(null) }
    var editing by editingState
    val showClearState = remember { mutableStateOf(false) }
    var showClear by showClearState

    // Reloads whenever the sync tick or the search text changes; a key change cancels the running
    // query first.
    LaunchedEffect(dataTick, search) {
        withContext(Dispatchers.IO) {
            designers = repository.getDesigners(search)
        }
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The designer count in the first tab label comes from the last loaded list, which is
        // already filtered by the current search text.
        FenlalorSegmentedTabs(listOf("المصممون (${designers.size})","مركز النظام والتشخيص"), tab, { tab = it })
        Spacer(Modifier.height(8.dp))
        when (tab) {
            0 -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Every change to search restarts the LaunchedEffect above, so each keystroke
                    // runs a new getDesigners query.
                    FenlalorTextField(search, { search = it }, placeholder = { Text("بحث") }, modifier = Modifier.weight(1f), singleLine = true)
                    // A default DesignerItem opens the editor. The dialog title treats it as new
                    // unless its id is above zero.
                    Button(onClick = {
                        editing = DesignerItem()
                    }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("➕") }
                    // The delete button only opens the clear warning; nothing is removed until it
                    // is confirmed.
                    OutlinedButton(onClick = { showClear = true }, colors = ButtonDefaults.outlinedButtonColors(contentColor = FenlalorColors.rose)) { Text("🗑️") }
                }
                Spacer(Modifier.height(8.dp))
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty list gets a single item with the content
                    // MoreModulesScreenComposables.lambda_469260731. Otherwise there is one card
                    // per designer, keyed by id and syncUid, which must be unique in the
                    // LazyColumn.
                    if (designers.isEmpty()) item(content = MoreModulesScreenComposables.lambda_469260731) else items(designers, key = { "ds_${it.id}_${it.syncUid}" }) { item ->
                        FenlalorCard(Modifier.fillMaxWidth(), borderColor = FenlalorColors.gold) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(item.designerName, color = FenlalorColors.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
                                    Text("التخصص: ${item.specialty.ifBlank { "عام" }} • الجوال: ${item.phone.ifBlank { "--" }}", color = FenlalorColors.textMuted, fontSize = 10.5.sp)
                                    Text("رقم تعريف سحابي SyncUID: ${item.syncUid}", color = FenlalorColors.cyan, fontSize = 9.sp)
                                }
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call. A null phone gives a bare "tel:" URI.
                                IconButton(onClick = { 
                                    Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:${item.phone ?: ""}") }.also { context.startActivity(it) }
                                }) { Text("📞", fontSize = 18.sp) }
                                // The click handler comes from EditDesignerAction and receives
                                // editingState, not the current value, so it can set which
                                // designer the editor dialog shows.
                                IconButton(onClick = EditDesignerAction(item, editingState)) { Text("✏️", fontSize = 16.sp) }
                                // The delete handler gets the composition scope, storeRepository
                                // and this item. The list itself is not changed here and updates
                                // on the next reload.
                                IconButton(onClick = ConfirmDeleteDesigner(scope, storeRepository, item), content = MoreModulesScreenComposables.lambda_394035389)
                            }
                        }
                    }
                }
            }
            else -> {
                // Center of Diagnostic and Current version info
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        FenlalorHeroCard(accent = FenlalorColors.cyan) {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                                Text("Nova Online v6.3.0 — منظومة نوفا السحابية", color = FenlalorColors.goldSoft, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                Text("تطابق كامل مع الموقع وبرنامج الكمبيوتر (22 شاشة احترافية + 47 جدول متزامن • Obsidian Platinum v5.0)", color = FenlalorColors.textMuted, fontSize = 12.sp)
                                Text("الحساب النشط: ${session.displayName} (@${session.username}) • #${session.tenantId}", color = FenlalorColors.cyan, fontSize = 12.sp)
                                // The status colour follows syncState.isError: rose on error,
                                // emerald otherwise. dirtyCount is shown as the pending count.
                                Text("حالة المزامنة: ${syncState.statusText} • معلق: ${syncState.dirtyCount}", color = if (syncState.isError) FenlalorColors.rose else FenlalorColors.emerald, fontSize = 12.sp)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                                    // triggerImmediateSync receives only the context. Any new
                                    // state shows up through syncState and dataChangedTick.
                                    Button(onClick = { SyncCoordinator.triggerImmediateSync(context) }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("مزامنة فورية") }
                                    OutlinedButton(onClick = {
                                        scope.launch {
                                            // This runs in the composition's scope, so leaving the
                                            // screen cancels it before the server answers.
                                            message = "جاري فحص سلامة القواعد الـ 11 للسحابة..."
                                            // The message is set before the call, so the panel
                                            // below shows the progress text while the call runs.
                                            // messageState itself is passed in, not its current
                                            // string.
                                            loadSyncDiagnostics(context, messageState)
                                        }
                                    }, content = MoreModulesScreenComposables.lambda_2080820391)
                                }
                                // The message panel appears only while message is non-blank. It
                                // stays empty until the diagnostics button is first pressed.
                                if (message.isNotBlank()) Surface(Modifier.fillMaxWidth().padding(top = 4.dp), shape = RoundedCornerShape(10.dp), color = FenlalorColors.fieldBg) { Text(message, Modifier.padding(10.dp), color = FenlalorColors.textPrimary, fontSize = 11.5.sp) }
                            }
                        }
                    }
                    // Adds empty space below the last card at the end of the scrollable list.
                    item { Spacer(Modifier.height(50.dp)) }
                }
            }
        }
    }

    // Dialogs
    editing?.let { item ->
        val nameState = remember { mutableStateOf(item.designerName) }
        // Each field state is seeded from the item when the dialog enters composition. Closing
        // sets editing to null and drops them, so reopening starts again from the chosen designer.
        var name by nameState
        val specialtyState = remember { mutableStateOf(item.specialty) }
        var specialty by specialtyState
        val phoneState = remember { mutableStateOf(item.phone) }
        var phone by phoneState
        val emailState = remember { mutableStateOf(item.email) }
        var email by emailState
        // Dismissing by tapping outside or pressing Cancel clears editing and drops the typed
        // values. Only the confirm button passes the field states to saveDesignerAndClose.
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // An id above zero updates that designer; otherwise a new row is added.
                        saveDesignerAndClose(repository, item, nameState, specialtyState, phoneState, emailState, editingState)
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("حفظ") }
            },
            dismissButton = { OutlinedButton(onClick = { editing = null }) { Text("إلغاء") } },
            title = { Text(if (item.id > 0) "تعديل بيانات مصمم" else "إضافة مصمم جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    FenlalorTextField(name, { name = it }, label = { Text("اسم المصمم رباعي") }, modifier = Modifier.fillMaxWidth())
                    FenlalorTextField(specialty, { specialty = it }, label = { Text("التخصص الفني") }, modifier = Modifier.fillMaxWidth())
                    // The phone keyboard only changes the on-screen keys; the text is not
                    // filtered, so any characters can still be entered.
                    FenlalorTextField(phone, { phone = it }, label = { Text("الرقم الهاتفي") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    FenlalorTextField(email, { email = it }, label = { Text("البريد الإلكتروني ERP") }, modifier = Modifier.fillMaxWidth())
                }
            },
            containerColor = FenlalorColors.cardElevated
        )
    }


    // The warning shows how many designers are currently loaded under the search filter.
    if (showClear) {
        ClearTableWarningDialog("المصممون", designers.size, { showClear = false }) {
            scope.launch {
                // clearDesignersAndClose receives showClearState. The line after it also sets
                // showClear to false, so the dialog is closed once the call returns.
                clearDesignersAndClose(storeRepository, showClearState)
                showClear = false
            }
        }
    }
}
