/*
 * Shows an inventory screen that keeps live copies of phone products and computer accessories from
 * two repositories, lets the user edit either kind in a dialog, and runs a physical stock-count
 * session dialog. One launched effect merges both repository flows and replaces the contents of
 * two state lists on every emission. Each edit dialog is open while its editing variable is
 * non-null. Saving parses the fields, sends a copy of the item to the matching repository in a
 * coroutine, and then clears that variable to close the dialog. The count session stores
 * digit-only counts typed by the user in a state map keyed by product barcode.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════
//  نموذج بند الجرد الفعلي
// ═══════════════════════════════════════════════════════════════

data class InventoryAuditLine(
    val productName: String,
    val type: String,
    val theoretical: Int,
    val actual: Int,
    val difference: Int,
    val reason: String,
    val barcode: String,
    val isDifference: Boolean
)

/**
 * Takes both repositories plus navigation and logout callbacks. In the body shown, only the
 * repositories are called. All screen state lives in remembered Compose state, so it survives
 * recomposition but not removal of the screen from composition.
 */
@Composable
fun InventoryScreen(
    repository: StoreRepository,
    erpRepository: StoreErpRepository,
    onBack: () -> Unit,
    onNavigateToInventory: () -> Unit,
    onNavigateToDashboard: () -> Unit,
    onNavigateToSales: () -> Unit,
    onNavigateToCustomers: () -> Unit,
    onNavigateToSuppliers: () -> Unit,
    onNavigateToFinance: () -> Unit,
    onNavigateToLedger: () -> Unit,
    onNavigateToReports: () -> Unit,
    onLogout: () -> Unit
) {
    /**
     * Snapshot state lists are filled in place rather than reassigned, so every composable that
     * reads them recomposes when the repository emits.
     */
    val products = remember { mutableStateListOf<ProductItem>() }
    val accessories = remember { mutableStateListOf<ComputerAccessoryItem>() }
    val scope = rememberCoroutineScope()
    /**
     * These names point at the same list objects as products and accessories, so a change through
     * either name is seen through both.
     */
    val productsState = products
    val accessoriesState = accessories

    /**
     * Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
     * when it leaves. combine emits a pair only after both flows have emitted at least once, and
     * then again whenever either flow emits.
     */
    LaunchedEffect(Unit) {
        combine(
            repository.getProducts(),
            erpRepository.getAccessories()
        ) { prods, accs -> prods to accs }.collect { (prods, accs) ->
            products.clear()
            // Clearing before adding makes each list mirror the latest emission instead of
            // accumulating. For example, if the repository first emits five products and then
            // three, the list ends with exactly those three.
            products.addAll(prods)
            accessories.clear()
            accessories.addAll(accs)
        }
    }

    // حالة شريط التنقل
    var showProfileMenu       by remember { mutableStateOf(false) }
    /**
     * Flags for the top bar, menus and dialogs. Each flag opens its UI when true.
     */
    var showNotifications     by remember { mutableStateOf(false) }
    /**
     * A non-null value opens the phone edit dialog below, and setting it back to null closes it.
     * The accessory variable on the next line drives the accessory dialog the same way.
     */
    var editingProduct        by remember { mutableStateOf<ProductItem?>(null) }
    var editingAccessory      by remember { mutableStateOf<ComputerAccessoryItem?>(null) }
    var showProfileDialog     by remember { mutableStateOf(false) }
    var showSettingsDialog    by remember { mutableStateOf(false) }
    var showStoreNameDialog   by remember { mutableStateOf(false) }
    var showExportDialog      by remember { mutableStateOf(false) }
    var showImportDialog      by remember { mutableStateOf(false) }
    var showLogoutDialog      by remember { mutableStateOf(false) }
    var newStoreName          by remember { mutableStateOf("") }
    var importStatus          by remember { mutableStateOf("") }

    // حالة الجرد للشاشتين
    var scanMode              by remember { mutableStateOf("هواتف") }   // هواتف | اكسسوارات
    /**
     * Scan state for the mode chosen above. The scanned item and the status text hold the result
     * of the last barcode lookup.
     */
    var barcodeInput          by remember { mutableStateOf("") }
    var scannedItem           by remember { mutableStateOf<ProductItem?>(null) }
    var scannedAccessory      by remember { mutableStateOf<ComputerAccessoryItem?>(null) }
    var scanStatus            by remember { mutableStateOf("") }

    // الكمية الفعلية للهواتف
    var isEditingActual       by remember { mutableStateOf(false) }
    /**
     * Raw text as typed. The filtered value below keeps only its digits, so "1a2" counts as 12 and
     * an empty field stays empty.
     */
    var actualQtyInput        by remember { mutableStateOf("") }
    // الكمية الفعلية للاكسسوارات
    var accActualQtyInput     by remember { mutableStateOf("") }

    /**
     * liveUpdate starts as true. It records whether counted quantities should overwrite stock
     * balances, and the session dialog's checkbox toggles it.
     */
    var showAddDialog         by remember { mutableStateOf(false) }
    var liveUpdate            by remember { mutableStateOf(true) }
    /**
     * While true, the count-session dialog further down is shown.
     */
    var activeSession         by remember { mutableStateOf(false) }

    // أصناف جلسة الجرد الفعلي والكميات المدخلة لكل صنف
    var sessionItems          by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    /**
     * Note for the current count session, edited in the session dialog.
     */
    var sessionNote           by remember { mutableStateOf("") }
    /**
     * Maps a product barcode to the count text entered for it. Two session products that share a
     * barcode therefore read and write one entry.
     */
    val sessionCounts = remember { mutableStateMapOf<String, String>() }

    /**
     * Collects audit lines, each holding theoretical and actual quantities with their difference.
     */
    val auditLog = remember { mutableStateListOf<InventoryAuditLine>() }

    // ── الكمية الفعلية للهواتف: أرقام فقط أو فارغ
    val currentActualPhonesQty = actualQtyInput.filter { ch -> ch.isDigit() }

    // ── الكمية الفعلية للإكسسوارات: أرقام فقط
    val currentActualAccQty = accActualQtyInput.filter { ch -> ch.isDigit() }

    // ── تعديل بيانات الهاتف
    editingProduct?.let { item ->
        var editName      by remember(item) { mutableStateOf(item.name) }
        // Each field is remembered with the item as key, so opening a different item resets the
        // fields to that item's values. Recompositions for the same item keep the user's unsaved
        // edits.
        var editBrand     by remember(item) { mutableStateOf(item.brand) }
        var editModel     by remember(item) { mutableStateOf(item.model) }
        var editStorage   by remember(item) { mutableStateOf(item.storage) }
        var editColor     by remember(item) { mutableStateOf(item.color) }
        var editBarcode   by remember(item) { mutableStateOf(item.barcode) }
        // Numeric fields start from toString of the stored value, so a cost of 1500.0 appears as
        // "1500.0".
        var editCost      by remember(item) { mutableStateOf(item.costPrice.toString()) }
        var editSell      by remember(item) { mutableStateOf(item.sellPrice.toString()) }
        var editQuantity  by remember(item) { mutableStateOf(item.quantity.toString()) }
        var editNotes     by remember(item) { mutableStateOf(item.notes) }

        // The dialog is composed only while editingProduct is non-null. Dismissing it or pressing
        // cancel just clears that variable and throws away the edits.
        AlertDialog(
            onDismissRequest = { editingProduct = null },
            title = { Text("تعديل بيانات الهاتف", fontWeight = FontWeight.Bold) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One lazy item per field lets this ten-field form scroll inside the dialog.
                    item { FenlalorTextField(editName, { editName = it }, Modifier.fillMaxWidth(), { Text("الاسم") }) }
                    item { FenlalorTextField(editBrand, { editBrand = it }, Modifier.fillMaxWidth(), { Text("الماركة") }) }
                    item { FenlalorTextField(editModel, { editModel = it }, Modifier.fillMaxWidth(), { Text("الموديل") }) }
                    item { FenlalorTextField(editStorage, { editStorage = it }, Modifier.fillMaxWidth(), { Text("السعة") }) }
                    item { FenlalorTextField(editColor, { editColor = it }, Modifier.fillMaxWidth(), { Text("اللون") }) }
                    item { FenlalorTextField(editBarcode, { editBarcode = it }, Modifier.fillMaxWidth(), { Text("الباركود") }) }
                    // Prices and quantity stay free text here. They are only validated when the
                    // user saves.
                    item { FenlalorTextField(editCost, { editCost = it }, Modifier.fillMaxWidth(), { Text("سعر الشراء") }) }
                    item { FenlalorTextField(editSell, { editSell = it }, Modifier.fillMaxWidth(), { Text("سعر البيع") }) }
                    item { FenlalorTextField(editQuantity, { editQuantity = it }, Modifier.fillMaxWidth(), { Text("الكمية") }) }
                    item { FenlalorTextField(editNotes, { editNotes = it }, Modifier.fillMaxWidth(), { Text("ملاحظات") }) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    // لا حفظ بدون اسم
                    if (editName.isBlank()) return@Button
                    scope.launch {
                        // Text fields are trimmed, while numbers fall back to the stored value
                        // when parsing fails. For example, "12a" for sell price keeps
                        // item.sellPrice, and " 5" for quantity also keeps the old quantity,
                        // because toIntOrNull rejects the space.
                        repository.updateProduct(
                            item.copy(
                                name = editName.trim(),
                                brand = editBrand.trim(),
                                model = editModel.trim(),
                                storage = editStorage.trim(),
                                color = editColor.trim(),
                                barcode = editBarcode.trim(),
                                costPrice = editCost.toDoubleOrNull() ?: item.costPrice,
                                sellPrice = editSell.toDoubleOrNull() ?: item.sellPrice,
                                quantity = editQuantity.toIntOrNull() ?: item.quantity,
                                notes = editNotes.trim()
                            )
                        )
                        // This runs only after the suspending update returns, so the dialog stays
                        // open while the save is in progress.
                        editingProduct = null
                    }
                }) { Text("حفظ") }
            },
            dismissButton = {
                TextButton(onClick = { editingProduct = null }) { Text("إلغاء") }
            }
        )
    }

    // ── تعديل بيانات الإكسسوار
    editingAccessory?.let { item ->
        var accName      by remember(item) { mutableStateOf(item.name) }
        // Keyed on the item like the phone fields, so opening another accessory resets all five
        // fields.
        var accCategory  by remember(item) { mutableStateOf(item.category) }
        var accCost      by remember(item) { mutableStateOf(item.costPrice.toString()) }
        var accSell      by remember(item) { mutableStateOf(item.sellPrice.toString()) }
        var accQuantity  by remember(item) { mutableStateOf(item.quantity.toString()) }

        // Works the same way as the phone dialog: dismissing or cancelling only clears
        // editingAccessory.
        AlertDialog(
            onDismissRequest = { editingAccessory = null },
            title = { Text("تعديل بيانات الإكسسوار", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Five fields fit without scrolling, so a plain Column is used instead of a
                    // lazy list.
                    FenlalorTextField(accName, { accName = it }, Modifier.fillMaxWidth(), { Text("الاسم") })
                    FenlalorTextField(accCategory, { accCategory = it }, Modifier.fillMaxWidth(), { Text("الفئة") })
                    FenlalorTextField(accCost, { accCost = it }, Modifier.fillMaxWidth(), { Text("سعر الشراء") })
                    FenlalorTextField(accSell, { accSell = it }, Modifier.fillMaxWidth(), { Text("سعر البيع") })
                    FenlalorTextField(accQuantity, { accQuantity = it }, Modifier.fillMaxWidth(), { Text("الكمية") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    // لا حفظ بدون اسم
                    if (accName.isBlank()) return@Button
                    scope.launch {
                        // Uses the same parse-or-keep rule: invalid cost, sell price or quantity
                        // text keeps the accessory's current value, and name and category are
                        // trimmed.
                        erpRepository.updateAccessory(
                            item.copy(
                                name = accName.trim(),
                                category = accCategory.trim(),
                                costPrice = accCost.toDoubleOrNull() ?: item.costPrice,
                                sellPrice = accSell.toDoubleOrNull() ?: item.sellPrice,
                                quantity = accQuantity.toIntOrNull() ?: item.quantity
                            )
                        )
                        // Closes the dialog once the repository update has finished.
                        editingAccessory = null
                    }
                }) { Text("حفظ") }
            },
            dismissButton = {
                TextButton(onClick = { editingAccessory = null }) { Text("إلغاء") }
            }
        )
    }

    // ── جلسة الجرد الفعلي
    if (activeSession) {
        // Dismissing only hides the dialog. The session items, counts and note are remembered
        // outside it, so reopening the session shows the earlier entries.
        AlertDialog(
            onDismissRequest = { activeSession = false },
            title = {
                Text(
                    "جلسة الجرد الفعلي (${sessionItems.size} صنف)",
                    color = FenlalorColors.GoldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Free-text note that belongs to the whole session, not to any single item.
                    FenlalorTextField(
                        sessionNote,
                        { sessionNote = it },
                        Modifier.fillMaxWidth(),
                        { Text("ملاحظة الجلسة") }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Inside this dialog the checkbox only changes liveUpdate. No stock
                        // balance is written here.
                        Checkbox(checked = liveUpdate, onCheckedChange = { liveUpdate = it })
                        Text(
                            "تعديل أرصدة المخزن فوراً بالكميات الفعلية",
                            color = FenlalorColors.Cyan,
                            fontSize = 12.sp
                        )
                    }
                    // Height is capped at 260 dp so a long item list scrolls inside the dialog
                    // instead of stretching it.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 260.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One row per session product: its name on one side and its counted
                        // quantity on the other, each taking half the width.
                        items(sessionItems) { product ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(product.name, modifier = Modifier.weight(1f))
                                // Non-digits are removed on every keystroke, so typing "1a2"
                                // stores "12". A product with no entry yet shows an empty field.
                                FenlalorTextField(
                                    sessionCounts[product.barcode] ?: "",
                                    { sessionCounts[product.barcode] = it.filter { ch -> ch.isDigit() } },
                                    Modifier.weight(1f),
                                    { Text("الفعلي") }
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { activeSession = false }) { Text("إغلاق") }
            }
        )
    }
}
