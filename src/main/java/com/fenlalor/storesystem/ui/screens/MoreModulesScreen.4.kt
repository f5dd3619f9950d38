/*
 * Two Compose screens that load lists from the shared repository into remembered state and let the
 * user create, edit or remove records through buttons that call repository methods in coroutines.
 * Each screen keeps a reloadVersion counter: a LaunchedEffect keyed on it fetches the lists, and
 * each write path in the screens' lists and forms increments it so the lists are fetched again.
 * Form fields are plain string state that is parsed only when a save button runs and is reset
 * after the write returns. The second screen also reports camera availability, shows the active
 * session, and starts backup, report, restore and sync calls.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.data.model.UserSessionState
import kotlinx.coroutines.launch

/**
 * Promotions screen in one LazyColumn: a promo code form with the active codes, a bundle builder
 * with saved bundles, and reorder suggestions for low-stock products.
 */
@Composable
fun PromosAndAlertsScreen() {
    val scope = rememberCoroutineScope()
    // Bumping this counter is the only way the four lists below are fetched again; each write made
    // from this screen ends with reloadVersion++.
    var reloadVersion by remember { mutableIntStateOf(0) }
    var promoCodes by remember { mutableStateOf(emptyList<PromoCodeItem>()) }
    var bundles by remember { mutableStateOf(emptyList<ProductBundleItem>()) }
    var products by remember { mutableStateOf(emptyList<ProductItem>()) }
    // Feeds only the reorder cards at the end of the list; this screen does no stock filtering of
    // its own.
    var reorderProducts by remember { mutableStateOf(emptyList<ProductItem>()) }

    var promoCode by remember { mutableStateOf("") }
    var promoTitle by remember { mutableStateOf("") }
    var promoValue by remember { mutableStateOf("") }
    var promoMin by remember { mutableStateOf("0") }
    var promoLimit by remember { mutableStateOf("0") }
    var promoReward by remember { mutableStateOf("Bonus") }
    // Holds the bundle built by the last product button click. The save button is disabled while
    // it is null. It is a snapshot, so typing in the bundle fields afterwards does not change it
    // until a product is clicked again.
    var selectedBundle by remember { mutableStateOf<ProductBundleItem?>(null) }
    var bundleCode by remember { mutableStateOf("") }
    var bundleName by remember { mutableStateOf("") }
    var bundlePrice by remember { mutableStateOf("") }

    // Runs on first composition and again each time reloadVersion changes. The four fetches run
    // one after another, so each list updates as its own call returns. A key change cancels a
    // fetch still in progress and starts over.
    LaunchedEffect(reloadVersion) {
        promoCodes = repository.getPromoCodes()
        bundles = repository.getProductBundles()
        // This full product list is used only by the bundle builder, both for its buttons and for
        // choosing the second product.
        products = repository.getProducts(SetupSectionItem.Products)
        reorderProducts = repository.getLowStockProducts()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("العروض والأكواد", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("إضافة كود خصم أو مكافأة", fontWeight = FontWeight.Bold)
                    OutlinedTextField(value = promoCode, onValueChange = { promoCode = it }, label = { Text("Code") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = promoTitle, onValueChange = { promoTitle = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = promoReward, onValueChange = { promoReward = it }, label = { Text("Reward / Type (Bonus / Gift / Loyalty)") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = promoValue, onValueChange = { promoValue = it }, label = { Text("Value") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = promoMin, onValueChange = { promoMin = it }, label = { Text("Min Subtotal") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = promoLimit, onValueChange = { promoLimit = it }, label = { Text("Usage Limit (0 = Unlimited)") }, modifier = Modifier.fillMaxWidth())
                    Button(onClick = {
                        scope.launch {
                            // Parsing happens here, with fallbacks: promoValue "12.5" gives 12.5,
                            // while "abc" or "" gives 0.0; promoLimit "" gives 0, which the label
                            // treats as unlimited; a blank reward type becomes "Bonus". Code and
                            // title are trimmed but not checked, so an empty code is passed on as
                            // is.
                            repository.createPromoCode(
                                code = promoCode.trim(),
                                title = promoTitle.trim(),
                                discountType = promoReward.trim().ifBlank { "Bonus" },
                                discountValue = promoValue.toDoubleOrNull() ?: 0.0,
                                minSubtotal = promoMin.toDoubleOrNull() ?: 0.0,
                                usageLimit = promoLimit.toIntOrNull() ?: 0,
                            )
                            if (language == "EN") userMessage = "Promo code was saved."
                            // The form goes back to its initial values only after createPromoCode
                            // returns. If the call throws, the coroutine stops before this point,
                            // so the typed values and the list stay unchanged.
                            promoCode = ""
                            promoTitle = ""
                            promoValue = ""
                            promoMin = "0"
                            promoLimit = "0"
                            promoReward = "Bonus"
                            reloadVersion++
                        }
                    }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Save Promo Code" else "حفظ الكود") }
                }
            }
        }
        item { Text(if (language == "EN") "Active Promotions" else "العروض المفعلة", fontWeight = FontWeight.SemiBold) }
        // Rows are keyed by id, and LazyColumn requires unique keys, so two promo codes sharing an
        // id would throw during layout.
        items(promoCodes, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold)
                    Text("${item.code} • ${item.discountType}")
                    // A usageLimit of 0 shows as the infinity sign. For example, usedCount 3 with
                    // limit 0 prints "Usage: 3/∞", and with limit 5 it prints "Usage: 3/5".
                    Text("Usage: ${item.usedCount}/${if (item.usageLimit == 0) "∞" else item.usageLimit}")
                    // Deactivation is followed by a reload. Whether the row then disappears
                    // depends on what getPromoCodes returns after the call.
                    OutlinedButton(onClick = { scope.launch { repository.deactivatePromoCode(item.id); reloadVersion++ } }, modifier = Modifier.fillMaxWidth()) { Text("إيقاف / Deactivate") }
                }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("إنشاء باقة منتجات", fontWeight = FontWeight.Bold)
                    OutlinedTextField(value = bundleCode, onValueChange = { bundleCode = it }, label = { Text("Bundle Code") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = bundleName, onValueChange = { bundleName = it }, label = { Text("Bundle Name") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = bundlePrice, onValueChange = { bundlePrice = it }, label = { Text("Bundle Price") }, modifier = Modifier.fillMaxWidth())
                    // Only the first six products get a button. A click builds the bundle from the
                    // current fields: a blank code becomes "BDL-" plus the current epoch
                    // milliseconds, a blank name takes the product name, and an unparsable price
                    // takes the product's salePrice. The second product is the first entry in the
                    // whole products list whose name differs, or an empty string when there is
                    // none, for example when only one product exists.
                    products.take(6).forEach { product ->
                        OutlinedButton(onClick = {
                            selectedBundle = ProductBundleItem(
                                bundleCode = bundleCode.ifBlank { "BDL-${System.currentTimeMillis()}" },
                                name = bundleName.ifBlank { product.productName },
                                price = bundlePrice.toDoubleOrNull() ?: product.salePrice,
                                primaryProduct = product.productName,
                                secondaryProduct = products.firstOrNull { alt -> alt.productName != product.productName }?.productName.orEmpty(),
                            )
                        }, modifier = Modifier.fillMaxWidth()) { Text(product.productName) }
                    }
                    // Saves the snapshot in selectedBundle, not the current text fields. With no
                    // selection the let block does nothing, and the button is disabled in that
                    // state anyway.
                    Button(onClick = {
                        selectedBundle?.let { bundle ->
                            scope.launch {
                                repository.saveProductBundle(bundle)
                                if (language == "EN") userMessage = "Bundle was saved."
                                bundleCode = ""
                                bundleName = ""
                                bundlePrice = ""
                                // Clearing the selection disables the save button again until
                                // another product is picked.
                                selectedBundle = null
                                reloadVersion++
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = selectedBundle != null) { Text(if (language == "EN") "Save Bundle" else "حفظ الباقة") }
                }
            }
        }
        item { Text(if (language == "EN") "Bundles" else "الباقات", fontWeight = FontWeight.SemiBold) }
        // Bundles are keyed by id like the promo rows. The price line formats through money() with
        // a fixed EGP suffix.
        items(bundles, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.name, fontWeight = FontWeight.Bold)
                    Text("${item.primaryProduct} + ${item.secondaryProduct}")
                    Text("${item.price.money()} EGP")
                    // Deleting reloads all four lists, not just bundles.
                    OutlinedButton(onClick = { scope.launch { repository.deleteProductBundle(item.id); reloadVersion++ } }, modifier = Modifier.fillMaxWidth()) { Text("حذف / Delete") }
                }
            }
        }
        item { Text(if (language == "EN") "Reorder Suggestions" else "اقتراحات إعادة الطلب", fontWeight = FontWeight.SemiBold) }
        // Each low-stock product gets its own card and one-click purchase, keyed by product id.
        items(reorderProducts, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.productName, fontWeight = FontWeight.Bold)
                    Text("${item.categoryName} • ${item.unitName}")
                    Text("Current stock: ${item.stock}")
                    Button(onClick = {
                        scope.launch {
                            // Uses a fixed quantity of 10 at cost price, so costPrice 7.5 gives a
                            // totalAmount of 75.0, recorded under the supplier name "Quick
                            // Reorder". Each click adds another purchase, and nothing here blocks
                            // repeat clicks while the list reloads.
                            repository.purchaseFromSupplier(
                                productId = item.id,
                                supplierName = "Quick Reorder",
                                quantity = 10.0,
                                totalAmount = 10.0 * item.costPrice,
                            )
                            if (language == "EN") userMessage = "Reorder request was added to purchases."
                            reloadVersion++
                        }
                    }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Create 10-Unit Purchase Draft" else "إنشاء مسودة شراء ١٠ وحدات") }
                }
            }
        }
    }
}

/**
 * Screen for designers plus camera status and system actions. The session passed in supplies the
 * displayed user and store names and the sync repository.
 */
@Composable
fun DesignersAndSystemScreen(
    activeUserSession: UserSessionState,
) {
    // Context is read during composition so the coroutine below can query the package manager.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reloadVersion by remember { mutableIntStateOf(0) }
    var designers by remember { mutableStateOf(emptyList<DesignerItem>()) }
    var designerName by remember { mutableStateOf("") }
    var designerPhone by remember { mutableStateOf("") }
    var designerEmail by remember { mutableStateOf("") }
    var designerAddress by remember { mutableStateOf("") }
    var designerNotes by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf("") }
    var selectedDesigner by remember { mutableStateOf<DesignerItem?>(null) }
    // A local flag only. It drives the online/offline label and is flipped by the toggle button,
    // and no other code here reads it.
    var isOnline by remember { mutableStateOf(true) }

    // Only designers are fetched here; the QR and system cards use no loaded data.
    LaunchedEffect(reloadVersion) {
        designers = repository.getDesigners()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(if (language == "EN") "Designers, QR and System" else "المصممين و QR والنظام", fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = designerName, onValueChange = { designerName = it }, label = { Text(if (language == "EN") "Designer Name" else "اسم المصمم") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = designerPhone, onValueChange = { designerPhone = it }, label = { Text(if (language == "EN") "Phone" else "الهاتف") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = designerEmail, onValueChange = { designerEmail = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = designerAddress, onValueChange = { designerAddress = it }, label = { Text(if (language == "EN") "Address" else "العنوان") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = designerNotes, onValueChange = { designerNotes = it }, label = { Text(if (language == "EN") "Notes" else "ملاحظات") }, modifier = Modifier.fillMaxWidth())
                    // A blank name ends the click before any coroutine starts, so nothing is saved
                    // and the form stays as it is.
                    Button(onClick = {
                        if (designerName.isBlank()) return@Button
                        // The designer being edited, or null when adding a new one
                        val item = selectedDesigner
                        scope.launch {
                            // The id is 0 for a new designer and the selected id for an edit, so
                            // the same saveDesigner call serves both. Every text field is trimmed
                            // before saving.
                            repository.saveDesigner(
                                DesignerItem(
                                    id = item?.id ?: 0,
                                    designerName = designerName.trim(),
                                    phone = designerPhone.trim(),
                                    email = designerEmail.trim(),
                                    address = designerAddress.trim(),
                                    notes = designerNotes.trim(),
                                ),
                            )
                            if (language == "EN") userMessage = if (item == null) "Designer was added." else "Designer was updated."
                            designerName = ""
                            designerPhone = ""
                            designerEmail = ""
                            designerAddress = ""
                            designerNotes = ""
                            // The selection is cleared only after a successful save, which turns
                            // the form back to add mode.
                            selectedDesigner = null
                            reloadVersion++
                        }
                    }, modifier = Modifier.fillMaxWidth()) {
                        // The label follows selectedDesigner. It switches to the update wording as
                        // soon as Edit is pressed, and back after a save clears the selection.
                        Text(if (selectedDesigner == null) if (language == "EN") "Add Designer" else "إضافة مصمم" else if (language == "EN") "Update Designer" else "تحديث المصمم")
                    }
                }
            }
        }
        // Designer rows are keyed by id, so ids must be unique in the fetched list.
        items(designers, key = { it.id }) { designer ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(designer.designerName, fontWeight = FontWeight.Bold)
                    Text(designer.phone)
                    Text(designer.address)
                    // Copies all five fields into the form, including email and notes that the
                    // card does not show, and marks this designer as the one the save button will
                    // update. There is no cancel; the selection clears only after a save.
                    OutlinedButton(onClick = {
                        selectedDesigner = designer
                        designerName = designer.designerName
                        designerPhone = designer.phone
                        designerEmail = designer.email
                        designerAddress = designer.address
                        designerNotes = designer.notes
                    }, modifier = Modifier.fillMaxWidth()) { Text("تعديل / Edit") }
                }
            }
        }
        item { Text("QR / Barcode", fontWeight = FontWeight.SemiBold) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (language == "EN") "Scanning is enabled in Products, POS and Invoices." else "الفحص متاح داخل المنتجات و POS والفواتير.")
                    // statusText is set first and then replaced inside the coroutine.
                    // hasSystemFeature returns without suspending, so the first text is normally
                    // overwritten almost at once.
                    Button(onClick = {
                        statusText = "جاري الفحص..."
                        scope.launch {
                            // Scanning needs a camera on the device
                            val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                            // The result stays on screen until the button is pressed again or the
                            // composable leaves the composition.
                            statusText = if (hasCamera) "QR screen is ready from Products, Invoices and POS." else "No camera available."
                        }
                    }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (language == "EN") "Open QR Status" else "فتح حالة QR")
                    }
                    Text(statusText)
                }
            }
        }
        item { Text(if (language == "EN") "System" else "النظام", fontWeight = FontWeight.SemiBold) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Passes the current language to the role's labelFor for the role wording.
                    Text("${activeUserSession.userDisplayName} • ${activeUserSession.role.labelFor(language)}")
                    Text(activeUserSession.storeName)
                    Text(if (isOnline) if (language == "EN") "Online mode is available" else "الأونلاين متاح" else if (language == "EN") "Offline mode is active" else "الأوفلاين مفعل")
                    // Backup and report calls go through APP_CONTAINER rather than the session.
                    // The message is set only after the export call returns.
                    Button(onClick = { scope.launch { APP_CONTAINER.backupRepository.exportSqliteBackup(); if (language == "EN") userMessage = "SQLite backup was exported." } }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Backup / Export DB" else "نسخة احتياطية / تصدير") }
                    Button(onClick = { scope.launch { APP_CONTAINER.backupRepository.exportReportCsv(); if (language == "EN") userMessage = "Report CSV was generated." } }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Generate Report" else "إنشاء تقرير") }
                    // After restore, the EN message asks for an app restart. This screen reloads
                    // nothing itself.
                    Button(onClick = { scope.launch { APP_CONTAINER.backupRepository.importSqliteBackup(); if (language == "EN") userMessage = "Please restart the app after restore." } }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Restore Latest Backup" else "استعادة آخر نسخة") }
                    // pushPendingChanges runs before clearQueue in the same coroutine, so if the
                    // push throws, the queue is not cleared.
                    OutlinedButton(onClick = { scope.launch { activeUserSession.syncRepository.pushPendingChanges(); activeUserSession.syncRepository.clearQueue(); if (language == "EN") userMessage = "Offline queue was synced." } }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Sync" else "مزامنة") }
                    // Flipping isOnline changes only the label above; no repository is called.
                    OutlinedButton(onClick = { isOnline = !isOnline }, modifier = Modifier.fillMaxWidth()) { Text(if (language == "EN") "Toggle Offline Mode" else "تبديل الأونلاين/الأوفلاين") }
                }
            }
        }
    }
}
