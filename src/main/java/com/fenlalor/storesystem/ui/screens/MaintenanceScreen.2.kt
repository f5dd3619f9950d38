/*
 * Lists maintenance records of one kind, selected by the type string, and lets the user search,
 * create, edit, delete, re-status, attach photos to and add parts to them. Records and products
 * are loaded by an effect keyed on refreshKey, so save, delete and the photo callbacks bump that
 * counter to reload. Each dialog is driven by a nullable state holding the record it works on;
 * setting it opens the dialog and clearing it closes it. The photo flow runs in a fixed order: the
 * picker sets photoItem, then a launcher result reads it back, saves the image and reloads.
 */
package com.fenlalor.storesystem.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.fmtMoney
import kotlinx.coroutines.launch

/**
 * type picks which records are listed and is written onto saved records, photos and status
 * updates; onBack runs only from the back button.
 */
@Composable
fun MaintenanceScreen(
    type: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one instance of each repository across recompositions; StoreRepository is
    // used only for delete, StoreErpRepository for everything else.
    val repository = remember { StoreRepository(context) }
    val erpRepository = remember { StoreErpRepository(context) }

    var selectedTab by remember { mutableIntStateOf(0) }
    var searchQuery by remember { mutableStateOf("") }
    // Holds the full list for this type; search filtering happens at render time, so typing never
    // discards loaded records.
    var records by remember { mutableStateOf<List<MaintenanceItem>>(emptyList()) }
    var products by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    // Each of these four holds the record its dialog is open for, and null means that dialog is
    // closed.
    var editingItem by remember { mutableStateOf<MaintenanceItem?>(null) }
    var statusItem by remember { mutableStateOf<MaintenanceItem?>(null) }
    var partsItem by remember { mutableStateOf<MaintenanceItem?>(null) }
    // Stays set after the source picker closes, because the launcher callbacks read it only when
    // their result comes back.
    var photoItem by remember { mutableStateOf<MaintenanceItem?>(null) }
    // Bumping this key reruns the load effect. The photo callbacks, save and delete bump it here.
    var refreshKey by remember { mutableIntStateOf(0) }
    var lastPhotoPath by remember { mutableStateOf("") }
    var showPhotoSource by remember { mutableStateOf(false) }
    val savedItems = remember { mutableStateListOf<MaintenanceItem>() }

    // Runs once on entry with key 0, then again whenever refreshKey changes; a newer change
    // cancels a load still in progress. Products are loaded here too because the parts dialog
    // filters them.
    LaunchedEffect(refreshKey) {
        records = erpRepository.listMaintenance(type)
        products = erpRepository.listProducts()
    }

    // TakePicturePreview hands back a small Bitmap, or null when the user cancels, in which case
    // nothing is saved.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        val item = photoItem
        // photoItem is copied into a local first, so the null check and the coroutine both use the
        // same record.
        if (bitmap != null && item != null) {
            scope.launch {
                // The value returned by the save is kept in lastPhotoPath, and the counter bump
                // reloads the list afterwards.
                lastPhotoPath = erpRepository.saveMaintenancePhoto(context, type, item, bitmap)
                refreshKey++
            }
        }
    }

    // GetContent returns the content Uri of the picked file, or null if the user backs out; the
    // MIME filter is supplied at launch.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val item = photoItem
        if (uri != null && item != null) {
            scope.launch {
                // Same save as the camera path, but with the picked Uri instead of a Bitmap.
                lastPhotoPath = erpRepository.saveMaintenancePhoto(context, type, item, uri)
                refreshKey++
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("رجوع") }
            TextButton(onClick = {
                // New records on the third tab are already finished jobs
                val status = if (selectedTab == 2) "مكتمل" else "استلام - قيد الفحص"
                editingItem = MaintenanceItem(status = status, type = type)
            }) { Text("جديد") }
        }
        // This unlabelled field writes searchQuery, which visibleRecords reads on every
        // recomposition.
        FenlalorTextField(
            searchQuery,
            { searchQuery = it },
            Modifier.fillMaxWidth(),
            singleLine = true
        )
        // Case-insensitive substring match on customer name or device model only; for example,
        // "hp" keeps a record whose model is "HP 250", and a blank query keeps every record.
        val visibleRecords = records.filter {
            searchQuery.isBlank()
                    || it.customerName.contains(searchQuery, ignoreCase = true)
                    || it.deviceModel.contains(searchQuery, ignoreCase = true)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Keying rows by id keeps each row tied to its record across reloads, and ids must be
            // unique within the list because LazyColumn rejects duplicate keys.
            items(visibleRecords, key = { it.id }) { record ->
                Column(modifier = Modifier.fillMaxWidth().clickable { editingItem = record }) {
                    // One summary line per record; tapping anywhere in the row opens the full edit
                    // dialog.
                    Text("${record.customerName} • ${record.deviceModel} • ${record.status}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { statusItem = record }) { Text("الحالة") }
                        TextButton(onClick = { partsItem = record }) { Text("قطع") }
                        TextButton(onClick = {
                            photoItem = record
                            showPhotoSource = true
                        }) { Text("صورة") }
                    }
                }
            }
        }
    }

    // Confirm opens the camera and dismiss opens the gallery. Both hide the picker before
    // launching, so it is not showing when the result returns. Tapping outside only hides the
    // picker and leaves photoItem set.
    if (showPhotoSource) {
        AlertDialog(
            onDismissRequest = { showPhotoSource = false },
            confirmButton = {
                TextButton(onClick = {
                    showPhotoSource = false
                    cameraLauncher.launch(null)
                }) { Text("الكاميرا") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPhotoSource = false
                    galleryLauncher.launch("image/*")
                }) { Text("المعرض") }
            }
        )
    }

    // Serves both new and existing records. Every field is remembered with item as the key, so
    // opening a different record, or a fresh one from the new button, reloads the fields, while
    // typing survives recomposition for the same item.
    editingItem?.let { item ->
        var customerName by remember(item) { mutableStateOf(item.customerName) }
        var customerPhone by remember(item) { mutableStateOf(item.customerPhone) }
        var deviceModel by remember(item) { mutableStateOf(item.deviceModel) }
        var faultDescription by remember(item) { mutableStateOf(item.faultDescription) }
        var serialNumber by remember(item) { mutableStateOf(item.serialNumber) }
        var accessories by remember(item) { mutableStateOf(item.accessories) }
        // Amounts are edited as text, so a stored 0.0 appears as "0.0".
        var laborCost by remember(item) { mutableStateOf(item.laborCost.toString()) }
        var partsCost by remember(item) { mutableStateOf(item.partsCost.toString()) }
        var paidAmount by remember(item) { mutableStateOf(item.paidAmount.toString()) }
        var status by remember(item) { mutableStateOf(item.status) }
        var technician by remember(item) { mutableStateOf(item.technician) }
        var notes by remember(item) { mutableStateOf(item.notes) }

        AlertDialog(
            onDismissRequest = { editingItem = null },
            confirmButton = {
                TextButton(onClick = {
                    if (customerName.isNotBlank() && deviceModel.isNotBlank() && faultDescription.isNotBlank()) {
                        // Runs only after the three required fields pass the blank check.
                        scope.launch {
                            val updated = item.copy(
                                customerName = customerName,
                                customerPhone = customerPhone,
                                deviceModel = deviceModel,
                                faultDescription = faultDescription,
                                serialNumber = serialNumber,
                                accessories = accessories,
                                laborCost = laborCost.toDoubleOrNull() ?: 0.0,
                                partsCost = partsCost.toDoubleOrNull() ?: 0.0,
                                paidAmount = paidAmount.toDoubleOrNull() ?: 0.0,
                                status = status,
                                technician = technician,
                                notes = notes,
                                type = type
                            )
                            // Save comes first, then the counter bump reloads the list, and only
                            // after that does the dialog close.
                            erpRepository.saveMaintenance(updated)
                            savedItems.add(updated)
                            refreshKey++
                            editingItem = null
                        }
                    } else {
                        // Shown when customer, device or fault is blank; the dialog stays open
                        // with the typed values kept.
                        Toast.makeText(context, "أدخل العميل والجهاز والعطل", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("حفظ") }
            },
            dismissButton = {
                Row {
                    // Delete works on the record as it was opened, not on the edited fields,
                    // through StoreRepository and the collection chosen below.
                    TextButton(onClick = {
                        // Each screen type keeps its records in its own collection
                        val collection = if (type == "laptop") {
                            "laptop_maintenance"
                        } else if (type == "software") {
                            "software_records"
                        } else {
                            "maintenance"
                        }
                        scope.launch {
                            // After the delete completes, the list reloads and the dialog closes.
                            repository.delete(collection, item)
                            refreshKey++
                            editingItem = null
                        }
                    }) { Text("حذف") }
                    // Cancel drops the edits; because the fields are keyed on item, nothing typed
                    // carries over to the next record opened.
                    TextButton(onClick = { editingItem = null }) { Text("إلغاء") }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FenlalorTextField(customerName, { customerName = it }, Modifier.fillMaxWidth(), label = { Text("العميل") }, singleLine = true)
                    FenlalorTextField(customerPhone, { customerPhone = it }, Modifier.fillMaxWidth(), label = { Text("الهاتف") }, singleLine = true)
                    FenlalorTextField(deviceModel, { deviceModel = it }, Modifier.fillMaxWidth(), label = { Text("الجهاز") }, singleLine = true)
                    // Fault, accessories and notes are the fields without singleLine, so they can
                    // wrap onto several lines.
                    FenlalorTextField(faultDescription, { faultDescription = it }, Modifier.fillMaxWidth(), label = { Text("العطل") })
                    FenlalorTextField(serialNumber, { serialNumber = it }, Modifier.fillMaxWidth(), label = { Text("الرقم التسلسلي") }, singleLine = true)
                    FenlalorTextField(accessories, { accessories = it }, Modifier.fillMaxWidth(), label = { Text("الملحقات") })
                    // The decimal keyboard only suggests digits, and any text can still be typed,
                    // which is why saving falls back to 0.0.
                    FenlalorTextField(laborCost, { laborCost = it }, Modifier.fillMaxWidth(), label = { Text("أجور العمل") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(partsCost, { partsCost = it }, Modifier.fillMaxWidth(), label = { Text("كلفة القطع") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    FenlalorTextField(paidAmount, { paidAmount = it }, Modifier.fillMaxWidth(), label = { Text("المدفوع") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // Status is free text here; the defaults chosen by the new button are only
                    // starting values.
                    FenlalorTextField(status, { status = it }, Modifier.fillMaxWidth(), label = { Text("الحالة") }, singleLine = true)
                    FenlalorTextField(technician, { technician = it }, Modifier.fillMaxWidth(), label = { Text("الفني") }, singleLine = true)
                    FenlalorTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("ملاحظات") })
                }
            }
        )
    }

    // A quick editor that changes only the status; newStatus starts from the record's current
    // status and resets when the dialog opens for a different record.
    statusItem?.let { item ->
        var newStatus by remember(item) { mutableStateOf(item.status) }
        AlertDialog(
            onDismissRequest = { statusItem = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Passes the record, the new text and the screen type; the dialog closes
                        // only after this call returns.
                        erpRepository.updateMaintenanceStatus(item, newStatus, type)
                        statusItem = null
                    }
                }) { Text("حفظ") }
            },
            text = {
                FenlalorTextField(newStatus, { newStatus = it }, Modifier.fillMaxWidth(), singleLine = true)
            }
        )
    }

    // Part search, chosen product and quantity are keyed on item, so each record starts with an
    // empty search, no product selected and a quantity of 1.
    partsItem?.let { item ->
        var partSearch by remember(item) { mutableStateOf("") }
        var selectedProduct by remember(item) { mutableStateOf<ProductItem?>(null) }
        var qtyText by remember(item) { mutableStateOf("1") }
        // Recomputed on every recomposition from the products loaded by the effect, matching by
        // name without regard to case.
        val filteredProducts = products.filter {
            partSearch.isBlank() || it.name.contains(partSearch, ignoreCase = true)
        }

        // With no product selected, the add button returns early, so the tap does nothing and the
        // dialog stays open. A quantity that does not parse becomes 1.0, while "2.5" gives 2.5.
        AlertDialog(
            onDismissRequest = { partsItem = null },
            confirmButton = {
                TextButton(onClick = {
                    val product = selectedProduct ?: return@TextButton
                    val qty = qtyText.toDoubleOrNull() ?: 1.0
                    scope.launch {
                        // Once the add returns, a short toast shows the product name and the
                        // dialog closes.
                        erpRepository.addPartToMaintenance(item, product, qty)
                        Toast.makeText(context, product.name, Toast.LENGTH_SHORT).show()
                        partsItem = null
                    }
                }) { Text("إضافة") }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows partsCost as it was on the record when the dialog opened, formatted by
                    // fmtMoney.
                    Text(
                        "الجهاز: ${item.deviceModel} • قطع حالية: ${fmtMoney(item.partsCost)}",
                        color = FenlalorColors.Cyan,
                        fontSize = 12.sp
                    )
                    FenlalorTextField(
                        partSearch,
                        { partSearch = it },
                        Modifier.fillMaxWidth(),
                        placeholder = { Text("بحث") },
                        singleLine = true
                    )
                    // Capping the height at 180dp lets a long product list scroll inside the
                    // dialog while the quantity field below stays reachable.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 180.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // When no product matches, a single placeholder row is shown in place of
                        // an empty list.
                        if (filteredProducts.isEmpty()) {
                            item { Text("لا توجد مواد") }
                        } else {
                            // Tapping a name stores that product as selectedProduct, and a later
                            // tap replaces it.
                            items(filteredProducts, key = { it.id }) { product ->
                                Text(
                                    product.name,
                                    modifier = Modifier.fillMaxWidth().clickable { selectedProduct = product }
                                )
                            }
                        }
                    }
                    // Quantity text is read only when the add button is pressed, and parsing falls
                    // back to 1.0.
                    FenlalorTextField(
                        qtyText,
                        { qtyText = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("الكمية") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                }
            }
        )
    }
}
