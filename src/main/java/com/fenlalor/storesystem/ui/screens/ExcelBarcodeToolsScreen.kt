/*
 * Runs a three-tab Compose screen: bulk CSV import of products or customers, CSV export of eight
 * datasets, and batch printing of barcode labels. Import goes in two steps: the document picker
 * hands a file to importCsvFile, which fills the shared import states, and a run button then
 * passes those same state objects to ImportAndNotifyTask, which reports back through the status
 * state. The barcode tab keeps a product list that reloads on every sync tick or search change. It
 * also keeps a productId to copies map that the list rows write into. At print time the map is
 * resolved into products, rendered by ReceiptPrinter into one HTML sheet and sent to the Android
 * print manager. The export tab builds one card per ExportDatasetSpec; the spec list is rebuilt
 * whenever the theme changes.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditScore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.CsvExcelEngine
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.print.ReceiptPrinter
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorHeroCard
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Excel import/export studio with a third tab for printing barcode labels.
 * Colors come from the shared FenlalorColors tokens.
 */
@Composable
fun ExcelAndBarcodeStudioScreen() {
    // The same context is used to build both repositories and, later, to read the picked file,
    // share templates, show the toast and start printing.
    val context = LocalContext.current
    // Coroutines launched in this scope (file reading and import runs) belong to the composition
    // and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // remember builds each repository once for the life of this composition instead of on every
    // recomposition.
    val repository = remember { StoreRepository(context) }
    val erpRepository = remember { StoreErpRepository(context) }
    // The tick is only used as a LaunchedEffect key below. Any change in its value restarts the
    // product reload for the barcode tab, so data synced from elsewhere shows up without leaving
    // the screen.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()

    // The when below maps 0 to import and 1 to export; it treats any other value as the barcode
    // tab.
    var mode by remember { mutableIntStateOf(0) } // 0=import 1=export 2=barcodes
    // The import states are held as MutableState objects too, as importCsvFile and
    // ImportAndNotifyTask take them.
    val importDatasetState = remember { mutableStateOf("products") }
    // The delegated var and the state object are the same storage. Writes that importCsvFile or
    // ImportAndNotifyTask make through the object show up here and recompose the preview and
    // status cards.
    var importDataset by importDatasetState
    val importFileNameState = remember { mutableStateOf("") }
    var importFileName by importFileNameState
    val importCsvContentState = remember { mutableStateOf("") }
    var importCsvContent by importCsvContentState
    val importedCountPreviewState = remember { mutableIntStateOf(0) }
    var importedCountPreview by importedCountPreviewState
    val statusMessageState = remember { mutableStateOf("") }
    var statusMessage by statusMessageState

    // ── barcode print state ───────────────────────────────────────────────
    var barcodeProducts by remember { mutableStateOf<List<ProductItem>>(emptyList()) }
    var barcodeQuery by remember { mutableStateOf("") }
    // A snapshot state map is used so that adding, changing or clearing an entry recomposes the
    // tab title and the print button. The map is never cleared when barcodeProducts reloads, so
    // selections survive a new search query.
    val barcodeCopies = remember { mutableStateMapOf<Long, Int>() } // productId -> copies
    var showName by remember { mutableStateOf(true) }
    var showPrice by remember { mutableStateOf(true) }
    // This is the label size in pixels, passed as labelWidthPx. The chips below offer only 155, 190
    // and 230, and the starting value 190 selects the middle one.
    var labelSize by remember { mutableIntStateOf(190) }

    // reload products after a sync or when the search text changes
    LaunchedEffect(dataChangedTick, barcodeQuery) {
        // The repository read and the filtering run on the IO dispatcher. Only the finished
        // filtered list is assigned to barcodeProducts.
        withContext(Dispatchers.IO) {
            barcodeProducts = repository.getProducts()
                .filter {
                    // getProducts leaves deleted products out. A blank query keeps every product, and
                    // otherwise the query matches name or barcode ignoring case.
                    (barcodeQuery.isBlank() || it.name.contains(barcodeQuery, true) || it.barcode.contains(barcodeQuery, true))
                }
        }
    }

    // The picker returns a null uri when the user backs out without choosing. In that case nothing
    // is launched and the earlier file, if any, stays loaded.
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // importCsvFile sets the file text, its name, the row count and clears the status line.
            // The preview card below uses the first three.
            scope.launch { importCsvFile(context, uri, importCsvContentState, importFileNameState, importedCountPreviewState, statusMessageState) }
        }
    }
    // Reading these theme values here makes them the remember keys for the dataset list.
    // FenlalorColors tokens are read only when that list is created, so without these keys the
    // card colors would keep the old theme.
    val lightMode = FenlalorThemeState.isLightMode
    val accentIndex = FenlalorThemeState.accentIndex
    // rebuilt when the theme changes so the dataset colors follow it
    val exportDatasets: List<ExportDatasetSpec> = remember(lightMode, accentIndex) { listOf(
        ExportDatasetSpec(
            "products", "الأصناف والمخزن",
            "الأسعار (3 فئات) + الباركود + الأرصدة",
            Icons.Default.Inventory2, FenlalorColors.violet,
        ),
        ExportDatasetSpec(
            "sales", "فواتير المبيعات",
            "التواريخ + الخصم + الإجمالي + الدفع",
            Icons.Default.PointOfSale, FenlalorColors.emerald,
        ),
        ExportDatasetSpec(
            "customers", "العملاء والائتمان",
            "الهواتف + الحدود الائتمانية + النقاط",
            Icons.Default.Groups, FenlalorColors.blue,
        ),
        ExportDatasetSpec(
            "debts", "الديون والتحصيلات",
            "المبلغ + المسدد + المتبقي",
            Icons.Default.CreditScore, FenlalorColors.amber,
        ),
        ExportDatasetSpec(
            "maintenance", "تذاكر صيانة الموبايل",
            "الأعطال + قطع الغيار + صافي الربح + الضمان",
            Icons.Default.Build, FenlalorColors.cyan,
        ),
        ExportDatasetSpec(
            "expenses", "المصروفات التشغيلية",
            "البنود والمبالغ والتواريخ",
            Icons.Default.MoneyOff, FenlalorColors.rose,
        ),
        ExportDatasetSpec(
            "safe", "حركات الخزنة",
            "الإيداعات والسحوبات اليومية",
            Icons.Default.AccountBalanceWallet, FenlalorColors.gold,
        ),
        ExportDatasetSpec(
            "delivery", "طلبات الشحن COD",
            "العملاء + العناوين + التتبع + الحالات",
            Icons.Default.LocalShipping, FenlalorColors.blue,
        ),
    ) }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // The third tab title shows the total number of copies, not the number of products. For
        // example, two products set to 3 and 2 copies give "(5)".
        FenlalorSegmentedTabs(listOf("استيراد Excel", "تصدير Excel", "طباعة باركود (${barcodeCopies.values.sum()})"), mode, { mode = it })
        Spacer(Modifier.height(8.dp))

        when (mode) {
            // ─── IMPORT TAB ──────────────────────────────────────────────
            0 -> LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    FenlalorHeroCard(accent = FenlalorColors.emerald) {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("📊 استيراد جماعي من Excel / CSV (UTF-8)", color = FenlalorColors.goldSoft, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("يدعم ملفات Excel المحفوظة بصيغة CSV (فاصلة أو فاصلة منقوطة) بالعناوين العربية أو الإنجليزية مع تحديث الأصناف والعملاء الموجودين تلقائياً.", color = FenlalorColors.textMuted, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Switching the chip does not clear a file that is already loaded. The
                            // state object, not its value, is handed to ImportAndNotifyTask, so
                            // the task gets whichever chip is selected when the run button is
                            // pressed.
                            FilterChip(selected = importDataset == "products", onClick = { importDataset = "products" }, label = ComposableSingletonsExcelBarcodeToolsScreenKt.importItemsTitle)
                            FilterChip(selected = importDataset == "customers", onClick = { importDataset = "customers" }, label = ComposableSingletonsExcelBarcodeToolsScreenKt.importCustomersTitle)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            Button(onClick = { openDocumentLauncher.launch(arrayOf("text/*", "application/vnd.ms-excel", "*/*")) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002))) {
                                ComposableSingletonsExcelBarcodeToolsScreenKt.chooseCsvButtonContent(this)
                            }
                            // Any dataset other than "products" gets the customers template. The
                            // template is handed to the share flow rather than saved by this
                            // screen.
                            OutlinedButton(onClick = {
                                val (fileName, content) = if (importDataset == "products") "Fenlalor_Products_Template.csv" to CsvExcelEngine.buildProductsTemplateCsv()
                                else "Fenlalor_Customers_Template.csv" to CsvExcelEngine.buildCustomersTemplateCsv()
                                CsvExcelEngine.shareExportFile(context, fileName, content)
                            }) {
                                ComposableSingletonsExcelBarcodeToolsScreenKt.templateButtonContent(this)
                            }
                        }
                    }
                    }
                }

                // The preview card and its run button appear only after a file with non-blank
                // content has been loaded, so a blank file can never be imported from here.
                if (importCsvContent.isNotBlank()) {
                    item {
                        FenlalorCard(borderColor = FenlalorColors.cyan.copy(alpha = 0.5f)) {
                            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("الملف المختار: $importFileName", color = FenlalorColors.textPrimary, fontWeight = FontWeight.Bold)
                                Text("عدد الصفوف الجاهزة للاستيراد: $importedCountPreview سجل", color = FenlalorColors.emerald, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // The task is built from the current state objects and invoked at
                                // once inside the coroutine. The dataset and content it reads are
                                // the ones present at the moment of the click.
                                Button(onClick = { scope.launch { ImportAndNotifyTask(context, importDatasetState, importCsvContentState, statusMessageState)() } }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.emerald, contentColor = Color(0xFF04140D))) {
                                    ComposableSingletonsExcelBarcodeToolsScreenKt.runImportButtonContent(this)
                                }
                            }
                        }
                    }
                }

                // The status card is shown only for a non-blank message. It always uses the
                // success icon and color, whatever text importCsvFile or ImportAndNotifyTask reported.
                if (statusMessage.isNotBlank()) {
                    item {
                        FenlalorCard(borderColor = FenlalorColors.emerald) {
                            Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Icon(Icons.Default.CheckCircle, null, tint = FenlalorColors.emerald)
                                Text(statusMessage, color = FenlalorColors.emerald, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // ─── EXPORT TAB ──────────────────────────────────────────────
            1 -> LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Spacer(Modifier.height(4.dp)) }
                item(content = ComposableSingletonsExcelBarcodeToolsScreenKt.exportSectionHeader)
                // Items are keyed by the dataset key. LazyColumn rejects duplicate keys, so each
                // ExportDatasetSpec key must stay unique, even though two datasets share the blue
                // tint.
                items(exportDatasets.size, key = { exportDatasets[it].key }) { index ->
                    ExcelItemContentA(exportDatasets, index, scope, context)
                }
            }

            // ─── BARCODE TAB ─────────────────────────────────────────────
            else -> {
                // print controls
                FenlalorCard(borderColor = FenlalorColors.gold.copy(alpha = 0.45f)) {
                    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("حجم الملصق:", color = FenlalorColors.textMuted, fontSize = 11.5.sp)
                            // Each chip writes a fixed width. A chip shows as selected only while
                            // labelSize equals exactly its value.
                            FilterChip(selected = labelSize == 155, onClick = { labelSize = 155 }, label = { Text("صغير", fontSize = 11.sp) })
                            FilterChip(selected = labelSize == 190, onClick = { labelSize = 190 }, label = { Text("وسط", fontSize = 11.sp) })
                            FilterChip(selected = labelSize == 230, onClick = { labelSize = 230 }, label = { Text("كبير", fontSize = 11.sp) })
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Checkbox(checked = showName, onCheckedChange = { showName = it })
                                Text("اسم المحل", color = FenlalorColors.textPrimary, fontSize = 12.sp)
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Checkbox(checked = showPrice, onCheckedChange = { showPrice = it })
                                Text("السعر", color = FenlalorColors.textPrimary, fontSize = 12.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            // The clear action is hidden while the map is empty, so clearing is
                            // offered only when something has been chosen.
                            if (barcodeCopies.isNotEmpty()) {
                                TextButton(onClick = { barcodeCopies.clear() }) {
                                    ComposableSingletonsExcelBarcodeToolsScreenKt.clearButtonContent(this)
                                }
                            }
                        }
                        // The sum is recomputed on every recomposition of this block. It drives
                        // both the enabled state of the print button and its label.
                        val totalLabels = barcodeCopies.values.sum()
                        Button(
                            onClick = {
                                val selection = ArrayList<Pair<ProductItem, Int>>()
                                for ((productId, copies) in barcodeCopies) {
                                    // The product is looked up in the current filtered list first.
                                    // If a search has hidden it, the click falls back to a full
                                    // repository read, so products chosen under an earlier query
                                    // are still printed.
                                    val product = barcodeProducts.firstOrNull { it.id == productId }
                                        ?: repository.getProducts().firstOrNull { it.id == productId }
                                    // Entries whose product can no longer be found, for example
                                    // after a deletion, and entries with zero or negative copies
                                    // are left out of the sheet.
                                    if (product != null && copies > 0) selection.add(product to copies)
                                }
                                if (selection.isEmpty()) {
                                    Toast.makeText(context, "أضف صنفاً واحداً على الأقل لقائمة الطباعة", Toast.LENGTH_SHORT).show()
                                } else {
                                    // The shop name comes from the company_name setting, with a
                                    // fixed default when that setting is absent.
                                    val html = ReceiptPrinter.buildBatchBarcodeSheetHtml(
                                        shopName = erpRepository.getSetting("company_name", "منظومة الديب"),
                                        items = selection,
                                        showShop = showName,
                                        showPrice = showPrice,
                                        labelWidthPx = labelSize,
                                    )
                                    // The job name gets a millisecond timestamp, so each print run
                                    // is submitted under its own name.
                                    ReceiptPrinter.printViaAndroidPrintManager(context, "Fenlalor_Barcodes_${System.currentTimeMillis()}", html)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = totalLabels > 0,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)),
                        ) {
                            Icon(Icons.Default.QrCode2, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            // The product count is the number of map entries. Entries set to zero
                            // copies are counted here even though the print step skips them.
                            Text("🖨 طباعة $totalLabels ملصق باركود (${barcodeCopies.size} صنف)", fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Every edit to the query restarts the LaunchedEffect above, which reloads and
                // refilters the list.
                FenlalorTextField(
                    value = barcodeQuery, onValueChange = { barcodeQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ComposableSingletonsExcelBarcodeToolsScreenKt.searchPlaceholder,
                    leadingIcon = ComposableSingletonsExcelBarcodeToolsScreenKt.searchLeadingIcon,
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))

                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Row keys add a "bc_" prefix to the product id. Ids must be unique within
                    // barcodeProducts, or the lazy list rejects the duplicate key.
                    items(barcodeProducts.size, key = { "bc_" + barcodeProducts[it].id }) { index ->
                        ExcelAndBarcodeStudioItemContent(barcodeProducts, barcodeCopies)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * The body of one export card: the dataset's icon, title and subtitle, and its export button, which
 * writes the dataset's CSV and shares it (ExportLaunchAction).
 */
@Composable
internal fun ExcelCardBody(spec: ExportDatasetSpec, coroutineScope: CoroutineScope, context: Context) {
    // The icon, the text column and the button share one row. weight(1f) on the text column gives
    // it the space the icon and button leave, so long titles wrap instead of pushing the button
    // off.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(spec.icon, null, tint = spec.tint)
        Column(modifier = Modifier.weight(1f)) {
            Text(spec.title, color = FenlalorColors.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Text(spec.subtitle, color = FenlalorColors.textMuted, fontSize = 11.5.sp)
        }
        // ExportLaunchAction is built from the scope, the context and the spec and serves as the
        // click handler itself. The button color follows the dataset tint, while the content color
        // stays a fixed dark shade.
        Button(onClick = ExportLaunchAction(coroutineScope, context, spec), colors = ButtonDefaults.buttonColors(containerColor = spec.tint, contentColor = Color(0xFF04140D))) {
            ComposableSingletonsExcelBarcodeToolsScreenKt.exportButtonContent(this)
        }
    }
}
