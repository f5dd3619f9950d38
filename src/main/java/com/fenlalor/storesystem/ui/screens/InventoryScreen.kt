/*
 * Runs the store's inventory screen, with three tabs for products, computer accessories and
 * physical stock audits. One LaunchedEffect reloads all four lists on the IO dispatcher whenever
 * the sync tick, search text, low-stock toggle or selected category changes. The tab strip,
 * filters and cards only read those state holders. Each dialog is driven by its own state: a
 * non-null selectedProduct, selectedAccessory or selectedAudit opens the matching dialog and null
 * closes it, while the showNewAudit and showClearWarning flags gate the audit and clear dialogs.
 * Saving, audit approval and table clearing are launched on the composition's coroutine scope.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes no parameters and builds its own repositories from the current context, so everything the
 * screen needs comes from local state and the two repositories.
 */
@Composable
fun InventoryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository instance while the screen stays in composition, instead of
    // building a new one on every recomposition.
    val repository = remember { StoreRepository(context) }
    val erpRepository = remember { StoreErpRepository(context) }
    // A new value from SyncCoordinator restarts both the list-loading effect and the clear
    // dialog's count effect, so data changed elsewhere shows up without any user action.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    // 0 selects products, 1 accessories, and any other value the audit tab; this index picks the
    // search row, add-button action and text, list contents and the table targeted by the clear
    // dialog.
    val tab = remember { mutableIntStateOf(0) }
    val search = remember { mutableStateOf("") }
    val onlyLow = remember { mutableStateOf(false) }
    val selectedCategory = remember { mutableStateOf("") }
    val categories = remember { mutableStateOf<List<String>>(emptyList()) }
    val items = remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    val accessories = remember { mutableStateOf<List<ComputerAccessoryItem>>(emptyList()) }
    val audits = remember { mutableStateOf<List<StockAuditItem>>(emptyList()) }
    val selectedProduct = remember { mutableStateOf<ProductItem?>(null) }
    val selectedAccessory = remember { mutableStateOf<ComputerAccessoryItem?>(null) }
    val showNewAudit = remember { mutableStateOf(false) }
    val selectedAudit = remember { mutableStateOf<Pair<StockAuditItem, List<StockAuditLineItem>>?>(null) }
    val showClearWarning = remember { mutableStateOf(false) }
    // A null or blank scan result leaves the search untouched; otherwise the trimmed text replaces
    // the search, and because search.value is an effect key the lists reload.
    val scanLauncherSearch = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let { search.value = it.trim() }
    }

    // Changing any key cancels the running load and starts a new one, so each typed character
    // restarts it. Accessories are filtered by search text only, while audits and categories are
    // loaded unfiltered.
    LaunchedEffect(dataTick, search.value, onlyLow.value, selectedCategory.value) {
        // All four reads run off the main thread and write straight into snapshot state; the
        // screen recomposes once the values change.
        withContext(Dispatchers.IO) {
            items.value = repository.getProducts(search.value, onlyLow.value, selectedCategory.value)
            categories.value = repository.getCategories()
            accessories.value = erpRepository.getAccessories(search.value)
            audits.value = erpRepository.getStockAudits()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The counts come from the loaded lists, so the product count already reflects search,
        // low-stock and category filters; for example, 120 products narrowed to 5 by search shows
        // 5.
        FenlalorSegmentedTabs(
            tabs = listOf(
                "المخزن (${items.value.size})",
                "الإكسسوارات (${accessories.value.size})",
                "الجرد الفعلي (${audits.value.size})"
            ),
            selectedIndex = tab.intValue,
            onSelect = { tab.intValue = it }
        )
        Spacer(Modifier.height(8.dp))
        // Search and filters are hidden on the audit tab but keep their values, so they still
        // filter the product and accessory lists loaded in the background.
        if (tab.intValue < 2) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both scanner buttons use the same options: beep enabled and orientation not
                // locked.
                FenlalorTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = inventorySearchPlaceholderText,
                    leadingIcon = inventorySearchIcon,
                    trailingIcon = { IconButton(onClick = { scanLauncherSearch.launch(ScanOptions().apply { setBeepEnabled(true); setOrientationLocked(false) }) }, content = qrScannerCyanIcon) },
                    singleLine = true
                )
                if (tab.intValue == 0) {
                    // Flipping onlyLow changes an effect key, so the product list reloads at once
                    // with the new filter.
                    FilterChip(selected = onlyLow.value, onClick = { onlyLow.value = !onlyLow.value }, label = lowStockLabel)
                }
            }
            // Chips appear only on the product tab and only when at least one category was loaded;
            // a chosen category stays in force after switching tabs.
            if (tab.intValue == 0 && categories.value.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The empty string is the "all" selection and is passed to getProducts
                    // unchanged.
                    item {
                        FilterChip(
                            selected = selectedCategory.value == "",
                            onClick = { selectedCategory.value = "" },
                            label = allLabel
                        )
                    }
                    // CategoryChipItem returns a function that is invoked here with the item scope
                    // and index, and it gets the selection state that the load effect watches.
                    items(categories.value.size) { i -> CategoryChipItem(categories.value, selectedCategory)(this, i) }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Add opens an editor with a fresh default item, or raises the audit flag on the audit
            // tab. The dialog titles use id > 0 to choose between edit and add wording.
            Button(
                onClick = {
                    when (tab.intValue) {
                        0 -> selectedProduct.value = ProductItem()
                        1 -> selectedAccessory.value = ComputerAccessoryItem()
                        else -> showNewAudit.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.gold, contentColor = Color(0xFF1A1002))
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(
                    when (tab.intValue) {
                        0 -> "صنف جديد"
                        1 -> "إكسسوار كمبيوتر جديد"
                        else -> "بدء جلسة جرد فعلي"
                    },
                    fontWeight = FontWeight.Bold
                )
            }
            // Clear never deletes directly; it only raises the flag for the warning dialog further
            // down.
            OutlinedButton(onClick = { showClearWarning.value = true }, colors = ButtonDefaults.outlinedButtonColors(contentColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.rose), content = clearAllButtonContent)
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the list the height left under the fixed controls, so only the list
        // scrolls.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
            when (tab.intValue) {
                // Besides the data, each product card receives both repositories, the context, the
                // scope and selectedProduct, the state that opens the product dialog below.
                0 -> if (items.value.isEmpty()) item(content = emptyInventoryBanner) else items(items.value.size) { i ->
                    ProductCardItem(items.value, erpRepository, context, scope, repository, selectedProduct)(this, i)
                }
                1 -> if (accessories.value.isEmpty()) item(content = emptyAccessoriesBanner) else items(accessories.value.size) { i ->
                    AccessoryCardItem(accessories.value, scope, erpRepository, context, repository, selectedAccessory)(this, i)
                }
                // The details button loads the audit's lines on the IO dispatcher first, and the
                // details dialog opens only once they have arrived.
                else -> if (audits.value.isEmpty()) item(content = emptyStocktakeBanner) else items(audits.value.size) { i ->
                    AuditItemCard(audits.value, scope, erpRepository, selectedAudit)(this, i)
                }
            }
        }
    }

    // These remembered fields live only while the dialog is composed, so every opening starts from
    // the chosen item's values. A price that is not positive opens as an empty field instead of
    // "0.0"; for example, buyPrice 12.5 shows "12.5" and 0.0 shows blank.
    selectedProduct.value?.let { item ->
        val name = remember { mutableStateOf(item.name) }
        val barcode = remember { mutableStateOf(item.barcode) }
        val imei = remember { mutableStateOf(item.imei) }
        val buyPrice = remember { mutableStateOf(if (item.buyPrice > 0.0) item.buyPrice.toString() else "") }
        val sellPrice = remember { mutableStateOf(if (item.sellPrice > 0.0) item.sellPrice.toString() else "") }
        val halfWholesalePrice = remember { mutableStateOf(if (item.halfWholesalePrice > 0.0) item.halfWholesalePrice.toString() else "") }
        val wholesalePrice = remember { mutableStateOf(if (item.wholesalePrice > 0.0) item.wholesalePrice.toString() else "") }
        // A zero or negative quantity opens as "0", not as an empty field like the prices.
        val quantity = remember { mutableStateOf(if (item.quantity > 0.0) item.quantity.toString() else "0") }
        // The low-stock limit is shown exactly as stored, including 0.
        val minStock = remember { mutableStateOf(item.minStock.toString()) }
        val category = remember { mutableStateOf(item.category) }
        // This launcher is separate from the search scanner and writes to the barcode field. It
        // applies the same rule: blank or cancelled scans change nothing, and other results are
        // trimmed.
        val scanLauncherProduct = rememberLauncherForActivityResult(ScanContract()) { result ->
            result.contents?.takeIf { it.isNotBlank() }?.let { barcode.value = it.trim() }
        }
        // Tapping outside or pressing back has the same effect as cancel: selectedProduct becomes
        // null and the typed edits are discarded.
        AlertDialog(
            onDismissRequest = { selectedProduct.value = null },
            confirmButton = { Button(onClick = {
                scope.launch {
                    // The raw text states are passed unparsed together with selectedProduct, so
                    // parsing, saving and closing all happen inside saveAndCloseProduct.
                    saveAndCloseProduct(repository, item, name, barcode, imei, buyPrice, sellPrice, halfWholesalePrice, wholesalePrice, quantity, minStock, category, selectedProduct)
                }
            }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)), content = saveButtonLabel) },
            dismissButton = { OutlinedButton(onClick = { selectedProduct.value = null }, content = inventoryCancelOutlinedLabel) },
            title = { Text(if (item.id > 0) "تعديل صنف" else "إضافة صنف جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name field reuses categoryNameLabel as it stands.
                    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = categoryNameLabel)
                    OutlinedTextField(
                        value = barcode.value,
                        onValueChange = { barcode.value = it },
                        label = barcodeLabel,
                        trailingIcon = {
                            IconButton(onClick = { scanLauncherProduct.launch(ScanOptions().apply { setBeepEnabled(true); setOrientationLocked(false) }) }, content = barcodeScanIcon)
                        }
                    )
                    OutlinedTextField(value = imei.value, onValueChange = { imei.value = it }, label = serialImeiLabel)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = buyPrice.value, onValueChange = { buyPrice.value = it }, label = purchasePriceLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = sellPrice.value, onValueChange = { sellPrice.value = it }, label = retailPriceLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = halfWholesalePrice.value, onValueChange = { halfWholesalePrice.value = it }, label = halfWholesalePriceLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = wholesalePrice.value, onValueChange = { wholesalePrice.value = it }, label = wholesalePriceLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The Decimal keyboard allows fractional quantities, and the limit field
                        // uses a Number keyboard. Keyboard types only pick the on-screen keys, so
                        // the text can still be anything and is parsed on save.
                        OutlinedTextField(value = quantity.value, onValueChange = { quantity.value = it }, label = quantityLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = minStock.value, onValueChange = { minStock.value = it }, label = lowStockLimitLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
                    }
                    OutlinedTextField(value = category.value, onValueChange = { category.value = it }, label = categoryLabel)
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    // The accessory editor follows the product dialog's pattern: remembered text fields seeded
    // from the item, with null selection discarding edits.
    selectedAccessory.value?.let { item ->
        val accessoryName = remember { mutableStateOf(item.accessoryName) }
        // A blank category opens with this label; what the field holds when saved is stored.
        val accessoryCategory = remember { mutableStateOf(item.category.ifBlank { "كابلات وشواحن" }) }
        // As with products, prices that are not positive open as empty fields.
        val accessoryBuyPrice = remember { mutableStateOf(if (item.buyPrice > 0.0) item.buyPrice.toString() else "") }
        val accessorySellPrice = remember { mutableStateOf(if (item.sellPrice > 0.0) item.sellPrice.toString() else "") }
        // Unlike products, an accessory quantity that is not positive opens as "1". An empty or
        // unparseable quantity saves as 0.0.
        val accessoryQuantity = remember { mutableStateOf(if (item.quantity > 0.0) item.quantity.toString() else "1") }
        // Save stays in the scope's coroutine, while cancel and outside taps clear
        // selectedAccessory right away without saving.
        AlertDialog(
            onDismissRequest = { selectedAccessory.value = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // The dialog closes only after saveAccessory returns.
                        saveAndCloseAccessory(erpRepository, item, accessoryName, accessoryCategory, accessoryBuyPrice, accessorySellPrice, accessoryQuantity, selectedAccessory)
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)), content = saveButtonLabel)
            },
            dismissButton = { OutlinedButton(onClick = { selectedAccessory.value = null }, content = inventoryCancelOutlinedLabel) },
            title = { Text(if (item.id > 0) "تعديل إكسسوار كمبيوتر" else "إكسسوار كمبيوتر جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The editor has only name, category, buy price, sell price and quantity
                    // fields; no barcode or IMEI is edited here.
                    FenlalorTextField(value = accessoryName.value, onValueChange = { accessoryName.value = it }, modifier = Modifier.fillMaxWidth(), label = accessoryNameLabel)
                    FenlalorTextField(value = accessoryCategory.value, onValueChange = { accessoryCategory.value = it }, modifier = Modifier.fillMaxWidth(), label = categoryGroupLabel)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(value = accessoryBuyPrice.value, onValueChange = { accessoryBuyPrice.value = it }, modifier = Modifier.weight(1f), label = purchaseLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(value = accessorySellPrice.value, onValueChange = { accessorySellPrice.value = it }, modifier = Modifier.weight(1f), label = saleLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        // Buy price, sell price and quantity share one row with equal weights.
                        FenlalorTextField(value = accessoryQuantity.value, onValueChange = { accessoryQuantity.value = it }, modifier = Modifier.weight(1f), label = quantityTabLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    // The counted map is seeded from items.value when the dialog first composes. That is the
    // currently filtered product list, so with the low-stock filter showing 4 products the session
    // holds only those 4 ids.
    if (showNewAudit.value) {
        // Counted quantity per product id, starting from the current stock
        val counted = remember { mutableStateMapOf<Long, Double>().apply { items.value.forEach { put(it.id, it.quantity) } } }
        // The note starts prefilled and can be edited before approval.
        val auditNote = remember { mutableStateOf("جرد فعلي من الهاتف") }
        // Checked by default, and this value is passed to the approval helper.
        val applyDifferences = remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { showNewAudit.value = false },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Everything the approval needs is passed in, including showNewAudit,
                        // which is not cleared here on confirm; cancel and outside taps clear it
                        // directly.
                        applyAndCloseStockAudit(context, erpRepository, counted, items, applyDifferences, auditNote, showNewAudit)
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)), content = approveStocktakeButtonLabel)
            },
            dismissButton = { OutlinedButton(onClick = { showNewAudit.value = false }, content = cancelStocktakeButtonLabel) },
            title = { Text("جلسة جرد فعلي (${items.value.size} صنف)", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The note field is bound to auditNote, which reaches the approval helper.
                    FenlalorTextField(value = auditNote.value, onValueChange = { auditNote.value = it }, modifier = Modifier.fillMaxWidth(), label = stocktakeNotesLabel)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unchecking only changes the flag handed to applyAndCloseStockAudit.
                        Checkbox(checked = applyDifferences.value, onCheckedChange = { applyDifferences.value = it })
                        Text("تعديل كميات المخزن حسب الجرد")
                    }
                    // The list is capped at 300dp so long product lists scroll inside the dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each row gets the product list and the shared counted map, so counts
                        // edited in a row are kept in the map that approval reads.
                        items(items.value.size) { i -> InventoryItemContent(items.value, counted)(this, i) }
                    }
                }
            },
            containerColor = FenlalorColors.cardElevated
        )
    }

    // Destructures the pair into the audit header and its lines; the dialog only displays them and
    // closes through the close button or an outside tap.
    selectedAudit.value?.let { (audit, lines) ->
        AlertDialog(
            onDismissRequest = { selectedAudit.value = null },
            confirmButton = { TextButton(onClick = { selectedAudit.value = null }, content = closeButtonLabel) },
            title = { Text("تفاصيل الجرد #${audit.id}", color = FenlalorColors.goldSoft) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // StockAuditLineRow is given the whole line list and invoked per index, like
                    // the other card builders.
                    items(lines.size) { i -> StockAuditLineRow(lines)(this, i) }
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    // The counts start from the already loaded lists so a number shows at once, then the effect
    // replaces them with totals.
    if (showClearWarning.value) {
        // The clear removes the whole table, so products and accessories are counted without the
        // search text and the filters.
        val productsTotal = remember { mutableIntStateOf(items.value.size) }
        val accessoriesTotal = remember { mutableIntStateOf(accessories.value.size) }
        // Runs when the dialog opens and again on every sync tick while it is open.
        LaunchedEffect(dataTick) {
            withContext(Dispatchers.IO) {
                // Calling getProducts and getAccessories with no arguments relies on their
                // defaults to count every row; for example, 5 filtered products can become 120
                // here.
                productsTotal.intValue = repository.getProducts().size
                accessoriesTotal.intValue = erpRepository.getAccessories().size
            }
        }
        // Remote sync key, local SQLite table, label and row count of the current tab
        val (remoteKey, sqliteTable, tableLabel, rowCount) = when (tab.intValue) {
            1 -> listOf("computer_accessories", "computer_accessories", "إكسسوارات الكمبيوتر", accessoriesTotal.intValue.toString())
            // For audits the remote key and the SQLite table name differ, and the count comes from
            // the audit list, which the load effect never filters.
            2 -> listOf("stock_audits", "audits", "جلسات الجرد الفعلي", audits.value.size.toString())
            else -> listOf("products", "products", "الأصناف والمخزن", productsTotal.intValue.toString())
        }
        // The warning dialog shows the label and row count of the current tab's table.
        ClearTableWarningDialog(
            tableLabel,
            rowCount.toInt(),
            onDismiss = { showClearWarning.value = false },
            onConfirm = {
                scope.launch {
                    // The clear runs on IO, and the dialog closes only after clearTableAll
                    // returns. No load-effect key changes here, so the lists refresh only when
                    // dataTick changes.
                    withContext(Dispatchers.IO) { repository.clearTableAll(remoteKey, sqliteTable) }
                    showClearWarning.value = false
                }
            }
        )
    }
}
