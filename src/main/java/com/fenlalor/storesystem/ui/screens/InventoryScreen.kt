package com.fenlalor.storesystem.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Search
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
 * Shows three tabs: products (0), computer accessories (1) and stock audit sessions (2). Each tab
 * has an edit dialog, and a shared dialog clears the table behind the current tab.
 */
@Composable
fun InventoryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { StoreRepository(context) }
    val erpRepository = remember { StoreErpRepository(context) }
    // Each change of this tick reruns the loading effect below, so writes made elsewhere refresh
    // all four lists.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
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
    // A cancelled scan returns null contents and a blank scan is ignored, so the current search
    // text is kept in both cases.
    val scanLauncherSearch = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let { search.value = it.trim() }
    }

    // Any change to these keys cancels a running load and starts a new one, so each keystroke in
    // the search box reloads all four lists. The search text also filters accessories, while
    // onlyLow and the category filter apply only to products.
    LaunchedEffect(dataTick, search.value, onlyLow.value, selectedCategory.value) {
        withContext(Dispatchers.IO) {
            items.value = repository.getInventory(search.value, onlyLow.value, selectedCategory.value)
            categories.value = repository.getCategories()
            accessories.value = erpRepository.getComputerAccessories(search = search.value)
            audits.value = erpRepository.getStockAudits()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FenlalorSegmentedTabs(
            tabs = listOf(
                "المخزن (${items.value.size})",
                "الإكسسوارات (${accessories.value.size})",
                "الجرد الفعلي (${audits.value.size})"
            ),
            selected = tab.intValue,
            onSelect = { tab.intValue = it }
        )
        Spacer(Modifier.height(8.dp))
        // The audit tab has no search row, but the last search and filters still shape
        // items.value, which the new-audit dialog uses.
        if (tab.intValue < 2) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FenlalorTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("البحث بالاسم أو الباركود") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = { IconButton(onClick = { scanLauncherSearch.launch(ScanOptions().apply { setBeepEnabled(true); setOrientationLocked(false) }) }) { Icon(Icons.Default.Add, contentDescription = "مسح الباركود") } },
                    singleLine = true
                )
                if (tab.intValue == 0) {
                    FilterChip(selected = onlyLow.value, onClick = { onlyLow.value = !onlyLow.value }, label = { Text("صنف منخفض") })
                }
            }
            if (tab.intValue == 0 && categories.value.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The empty string is the "all" selection and is passed to getInventory
                    // unchanged.
                    item {
                        FilterChip(
                            selected = selectedCategory.value == "",
                            onClick = { selectedCategory.value = "" },
                            label = { Text("الكل") }
                        )
                    }
                    items(categories.value) { category ->
                        FilterChip(
                            selected = selectedCategory.value == category,
                            onClick = { selectedCategory.value = category },
                            label = { Text(category) }
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = {
                    when (tab.intValue) {
                        // The dialog title treats item.id > 0 as editing an existing product, so a
                        // fresh object opens the add form.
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
            OutlinedButton(onClick = { showClearWarning.value = true }, colors = ButtonDefaults.outlinedButtonColors(contentColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.rose)) {
                Text("مسح الجدول")
            }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
            when (tab.intValue) {
                0 -> items(items.value) { item ->
                    StoreCard(modifier = Modifier.clickable { selectedProduct.value = item }) {
                        Text(item.name, fontWeight = FontWeight.Bold)
                    }
                }
                1 -> items(accessories.value) { accessory ->
                    StoreCard(modifier = Modifier.clickable { selectedAccessory.value = accessory }) {
                        Text(accessory.accessoryName, fontWeight = FontWeight.Bold)
                    }
                }
                else -> items(audits.value) { audit ->
                    StoreCard(modifier = Modifier.clickable {
                        // Lines are loaded on the IO dispatcher first, and the details dialog
                        // opens only once they have arrived.
                        scope.launch {
                            val lines = withContext(Dispatchers.IO) { erpRepository.getStockAuditLines(audit.id) }
                            selectedAudit.value = audit to lines
                        }
                    }) {
                        Text("جرد #${audit.id}", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // These fields are remembered without keys. They are seeded from item once, when the dialog
    // appears, and are not re-read from item while it stays open.
    selectedProduct.value?.let { item ->
        val name = remember { mutableStateOf(item.name) }
        val barcode = remember { mutableStateOf(item.barcode) }
        val imei = remember { mutableStateOf(item.imei) }
        // A zero price opens as an empty field, and an empty field saves as 0.0. So 0.0 -> "" ->
        // 0.0, while 12.5 opens as "12.5".
        val buyPrice = remember { mutableStateOf(if (item.buyPrice > 0.0) item.buyPrice.toString() else "") }
        val sellPrice = remember { mutableStateOf(if (item.sellPrice > 0.0) item.sellPrice.toString() else "") }
        val halfWholesalePrice = remember { mutableStateOf(if (item.halfWholesalePrice > 0.0) item.halfWholesalePrice.toString() else "") }
        val wholesalePrice = remember { mutableStateOf(if (item.wholesalePrice > 0.0) item.wholesalePrice.toString() else "") }
        // Any quantity that is not positive opens as "0". A stored negative quantity therefore
        // saves as 0 unless the user edits it.
        val quantity = remember { mutableStateOf(if (item.quantity > 0.0) item.quantity.toString() else "0") }
        val minStock = remember { mutableStateOf(item.minStock.toString()) }
        val category = remember { mutableStateOf(item.category) }
        val scanLauncherProduct = rememberLauncherForActivityResult(ScanContract()) { result ->
            result.contents?.takeIf { it.isNotBlank() }?.let { barcode.value = it.trim() }
        }
        AlertDialog(
            onDismissRequest = { selectedProduct.value = null },
            confirmButton = { Button(onClick = {
                scope.launch {
                    // Text that does not parse saves as zero. For example, "12,5" gives 0.0 for a
                    // price, and "2.5" gives 0 for minStock because it is parsed as an Int.
                    repository.saveProduct(item.copy(
                        name = name.value, barcode = barcode.value, imei = imei.value,
                        buyPrice = buyPrice.value.toDoubleOrNull() ?: 0.0,
                        sellPrice = sellPrice.value.toDoubleOrNull() ?: 0.0,
                        halfWholesalePrice = halfWholesalePrice.value.toDoubleOrNull() ?: 0.0,
                        wholesalePrice = wholesalePrice.value.toDoubleOrNull() ?: 0.0,
                        quantity = quantity.value.toDoubleOrNull() ?: 0.0,
                        minStock = minStock.value.toIntOrNull() ?: 0, category = category.value
                    ))
                    // The dialog closes only after saveProduct returns.
                    selectedProduct.value = null
                }
            }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("حفظ") } },
            dismissButton = { OutlinedButton(onClick = { selectedProduct.value = null }) { Text("إلغاء") } },
            title = { Text(if (item.id > 0) "تعديل صنف" else "إضافة صنف جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("الاسم") })
                    OutlinedTextField(
                        value = barcode.value,
                        onValueChange = { barcode.value = it },
                        label = { Text("باركود") },
                        trailingIcon = {
                            IconButton(onClick = { scanLauncherProduct.launch(ScanOptions().apply { setBeepEnabled(true); setOrientationLocked(false) }) }) {
                                Icon(Icons.Default.Add, contentDescription = "مسح باركود المنتج")
                            }
                        }
                    )
                    OutlinedTextField(value = imei.value, onValueChange = { imei.value = it }, label = { Text("IMEI") })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = buyPrice.value, onValueChange = { buyPrice.value = it }, label = { Text("سعر الشراء") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = sellPrice.value, onValueChange = { sellPrice.value = it }, label = { Text("سعر البيع") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = halfWholesalePrice.value, onValueChange = { halfWholesalePrice.value = it }, label = { Text("نصف الجملة") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = wholesalePrice.value, onValueChange = { wholesalePrice.value = it }, label = { Text("الجملة") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = quantity.value, onValueChange = { quantity.value = it }, label = { Text("الكمية") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                        OutlinedTextField(value = minStock.value, onValueChange = { minStock.value = it }, label = { Text("الحد الأدنى") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
                    }
                    OutlinedTextField(value = category.value, onValueChange = { category.value = it }, label = { Text("القسم") })
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    selectedAccessory.value?.let { item ->
        val accessoryName = remember { mutableStateOf(item.accessoryName) }
        // The same default category is applied again on save, so clearing the field still stores
        // this label.
        val accessoryCategory = remember { mutableStateOf(item.category.ifBlank { "كابلات وشواحن" }) }
        val accessoryBuyPrice = remember { mutableStateOf(if (item.buyPrice > 0.0) item.buyPrice.toString() else "") }
        val accessorySellPrice = remember { mutableStateOf(if (item.sellPrice > 0.0) item.sellPrice.toString() else "") }
        // Unlike products, an accessory quantity that is not positive opens as "1". An empty or
        // unparseable quantity saves as 1.0.
        val accessoryQuantity = remember { mutableStateOf(if (item.quantity > 0.0) item.quantity.toString() else "1") }
        AlertDialog(
            onDismissRequest = { selectedAccessory.value = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        erpRepository.saveComputerAccessory(item.copy(
                            accessoryName = accessoryName.value.ifBlank { "إكسسوار كمبيوتر" },
                            category = accessoryCategory.value.ifBlank { "كابلات وشواحن" },
                            buyPrice = accessoryBuyPrice.value.toDoubleOrNull() ?: 0.0,
                            sellPrice = accessorySellPrice.value.toDoubleOrNull() ?: 0.0,
                            quantity = accessoryQuantity.value.toDoubleOrNull() ?: 1.0
                        ))
                        // The dialog closes only after saveComputerAccessory returns.
                        selectedAccessory.value = null
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("حفظ") }
            },
            dismissButton = { OutlinedButton(onClick = { selectedAccessory.value = null }) { Text("إلغاء") } },
            title = { Text(if (item.id > 0) "تعديل إكسسوار كمبيوتر" else "إكسسوار كمبيوتر جديد", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(value = accessoryName.value, onValueChange = { accessoryName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("الإكسسوار") })
                    FenlalorTextField(value = accessoryCategory.value, onValueChange = { accessoryCategory.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("القسم") })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FenlalorTextField(value = accessoryBuyPrice.value, onValueChange = { accessoryBuyPrice.value = it }, modifier = Modifier.weight(1f), label = { Text("سعر الشراء") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(value = accessorySellPrice.value, onValueChange = { accessorySellPrice.value = it }, modifier = Modifier.weight(1f), label = { Text("سعر البيع") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        FenlalorTextField(value = accessoryQuantity.value, onValueChange = { accessoryQuantity.value = it }, modifier = Modifier.weight(1f), label = { Text("الكمية") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    }
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    if (showNewAudit.value) {
        // Counted quantity per product id, starting from the current stock
        val counted = remember { mutableStateMapOf<Long, Double>().apply { items.value.forEach { put(it.id, it.quantity) } } }
        val auditNote = remember { mutableStateOf("جرد فعلي من الهاتف") }
        val applyDifferences = remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { showNewAudit.value = false },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // counted.toMap() is taken when Save is pressed, so edits after that
                            // point are not saved. items.value is read at save time and may differ
                            // from the list the map was seeded from.
                            erpRepository.saveStockAudit(auditNote.value, counted.toMap(), items.value, applyDifferences.value)
                        }
                        // This runs after withContext returns, back on the composition's
                        // dispatcher, so the Toast is shown from the main thread.
                        Toast.makeText(context, "تم حفظ جلسة الجرد", Toast.LENGTH_SHORT).show()
                        showNewAudit.value = false
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) { Text("حفظ الجرد") }
            },
            dismissButton = { OutlinedButton(onClick = { showNewAudit.value = false }) { Text("إلغاء") } },
            title = { Text("جلسة جرد فعلي (${items.value.size} صنف)", color = FenlalorColors.goldSoft, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(value = auditNote.value, onValueChange = { auditNote.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("ملاحظة الجرد") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = applyDifferences.value, onCheckedChange = { applyDifferences.value = it })
                        Text("تعديل كميات المخزن حسب الجرد")
                    }
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(items.value) { product ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(product.name, modifier = Modifier.weight(1f))
                                FenlalorTextField(
                                    value = counted[product.id]?.toString() ?: "",
                                    onValueChange = { counted[product.id] = it.toDoubleOrNull() ?: 0.0 },
                                    modifier = Modifier.weight(1f),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                                )
                            }
                        }
                    }
                }
            },
            containerColor = FenlalorColors.cardElevated
        )
    }

    selectedAudit.value?.let { (audit, lines) ->
        AlertDialog(
            onDismissRequest = { selectedAudit.value = null },
            confirmButton = { TextButton(onClick = { selectedAudit.value = null }) { Text("إغلاق") } },
            title = { Text("تفاصيل الجرد #${audit.id}", color = FenlalorColors.goldSoft) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(lines) { line ->
                        Text("${line.productName}: ${line.countedQuantity}")
                    }
                }
            },
            containerColor = com.fenlalor.storesystem.ui.theme.FenlalorColors.cardElevated
        )
    }

    if (showClearWarning.value) {
        // Table name, sync key, label and row count of the current tab
        val (tableName, syncKey, tableLabel, rowCount) = when (tab.intValue) {
            // The clear dialog targets whichever tab is selected when it is shown.
            1 -> listOf("computer_accessories", "computer_accessories", "إكسسوارات الكمبيوتر", accessories.value.size.toString())
            2 -> listOf("stock_audits", "audits", "جلسات الجرد الفعلي", audits.value.size.toString())
            else -> listOf("products", "products", "الأصناف والمخزن", items.value.size.toString())
        }
        ClearTableWarningDialog(
            tableLabel,
            rowCount.toInt(),
            onDismiss = { showClearWarning.value = false },
            onConfirm = {
                scope.launch {
                    // This path does not reload the lists itself. They refresh only when dataTick
                    // or one of the filter keys changes.
                    withContext(Dispatchers.IO) { repository.clearTable(tableName, syncKey) }
                    // The warning closes only after the clear has finished on the IO dispatcher.
                    showClearWarning.value = false
                }
            }
        )
    }
}
