/*
 * Runs the repair-ticket screen: three tabs (mobile, laptop, software) share one list, a search
 * box, status chips and four dialogs, all driven by remembered state holders declared at the top
 * of MaintenanceScreen. A LaunchedEffect loads tickets and products off the main thread into those
 * holders, and the visible list is derived from them by a text filter and a status filter. Each
 * dialog is shown while its nullable ticket state is non-null. The list cards receive those
 * states, and the dialog buttons hand them to private helpers that do repository work on
 * Dispatchers.IO and then set the state back to null to close the dialog. Camera and gallery
 * results flow through two launchers into onPhotoCaptured and onPhotoPicked, which use whichever
 * ticket the photos dialog holds when the result arrives.
 */
package com.fenlalor.storesystem.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.ClearTableWarningDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MaintenanceScreen() {

    // The context is passed into both repositories and into every helper that shows a toast or
    // reads photo files.
    val context = LocalContext.current
    // Every helper launches its work in this scope, which is bound to the composition; if the
    // screen leaves composition mid-write, the steps after the write (closing the dialog, the
    // toast) do not run.
    val scope = rememberCoroutineScope()

    // Used for products, deleting a ticket and clearing a whole table; remembered so recomposition
    // keeps one instance.
    val repository = remember { StoreRepository(context) }

    // Used for the tickets themselves: loading by kind, saving, status changes and issuing spare
    // parts.
    val erpRepository = remember { StoreErpRepository(context) }

    // Any new value of this counter reruns the loading effect below. The save, delete, status and
    // clear helpers never reload the list themselves, so fresh rows appear only through this
    // counter or a tab change.
    val dataChangedTick by SyncCoordinator.dataChangedTick.collectAsState()

    // Index into the three tabs: 0 is mobile, 1 is laptop, 2 is software. Other code checks the
    // raw index as well (2 for the software label, 0 for mobile-only fields), so the tab order and
    // these numbers must stay in step.
    val selectedTypeIndex = remember { mutableIntStateOf(0) }
    // The kind string keys the repository calls, the photo lookups and the lazy list keys; any
    // index other than 1 or 2 falls back to "mobile".
    val selectedKind = when (selectedTypeIndex.intValue) {
        1 -> "laptop"
        2 -> "software"
        else -> "mobile"
    }

    // Free text matched against name, model, phone and IMEI; it is kept when the tab changes.
    val searchQuery = remember { mutableStateOf("") }
    // "الكل" is the value that turns status filtering off; it is restored whenever a tab is
    // picked.
    val statusFilter = remember { mutableStateOf("الكل") }

    // Holds every ticket of the current kind as last loaded; the clear warning counts this full
    // list, not the filtered one.
    val items = remember { mutableStateOf<List<MaintenanceItem>>(emptyList()) }
    // All products, later narrowed to in-stock candidates in the spare-part dialog.
    val products = remember { mutableStateOf<List<ProductItem>>(emptyList()) }

    // Ticket open in the edit/intake dialog; new and existing tickets share this dialog and are
    // told apart by id > 0.
    val editingItem = remember { mutableStateOf<MaintenanceItem?>(null) }
    // Ticket whose status dialog is open; cleared once the chosen status has been written.
    val statusItem = remember { mutableStateOf<MaintenanceItem?>(null) }
    // Ticket that the spare-part dialog issues parts against.
    val partItem = remember { mutableStateOf<MaintenanceItem?>(null) }
    // Ticket whose photos dialog is open; the photo callbacks read it when their result arrives,
    // not when the camera or picker was launched.
    val photosItem = remember { mutableStateOf<MaintenanceItem?>(null) }

    // Bumped whenever the photo list of the open ticket changes
    val photosVersion = remember { mutableIntStateOf(0) }

    // Phase a new photo is filed under. It starts at "قبل الصيانة" and keeps its last value across
    // closing and reopening the photos dialog, because it lives at screen level.
    val pendingPhotoTarget = remember { mutableStateOf("قبل الصيانة") }

    // Toggles the clear-table warning for the current tab.
    val showClearDialog = remember { mutableStateOf(false) }

    // TakePicturePreview returns a small preview Bitmap, or null when the user cancels; its input
    // type is Void?, which is why the camera is started with launch(null).
    val takePhotoLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicturePreview()
        ) { bitmap ->

            onPhotoCaptured(
                scope,
                photosItem,
                context,
                selectedKind,
                pendingPhotoTarget,
                photosVersion,
                bitmap
            )
        }

    val pickPhotoLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->

            onPhotoPicked(
                scope,
                photosItem,
                context,
                selectedKind,
                pendingPhotoTarget,
                photosVersion,
                uri
            )
        }

    // Keyed on the tick and the kind, so a tab switch or a new tick cancels any running load and
    // starts a fresh one; the previous tab's rows stay visible until the new load assigns them.
    LaunchedEffect(
        dataChangedTick,
        selectedKind
    ) {
        // Both repository reads run on the IO dispatcher, and their results are written into the
        // state holders from there.
        withContext(Dispatchers.IO) {
            loadItems(erpRepository, selectedKind, repository, items, products)
        }
    }

    // The state values act as the remember keys, so the list is recomputed only when the loaded
    // tickets, the query or the status chip changes.
    val filtered = remember(items.value, searchQuery.value, statusFilter.value) {
        // Both conditions must hold. Status uses contains rather than equality, so a chip label
        // matches longer stored statuses: "جاهز" matches "تم التصليح - جاهز" and "قيد الفحص"
        // matches "استلام - قيد الفحص". The software default "مكتمل" contains no chip label, so
        // such tickets show only under "الكل".
        items.value.filter { item ->

            (
                    searchQuery.value.isBlank() ||
                            item.customerName.contains(searchQuery.value, ignoreCase = true) ||
                            item.deviceModel.contains(searchQuery.value, ignoreCase = true) ||
                            item.phone.contains(searchQuery.value, ignoreCase = true) ||
                            item.imei.contains(searchQuery.value, ignoreCase = true)
                    ) &&
                    (
                            statusFilter.value == "الكل" ||
                                    item.status.contains(statusFilter.value)
                            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Picking a tab changes selectedKind on the next composition, which restarts the loading
        // effect; the status chip is reset but the search text is kept.
        FenlalorSegmentedTabs(
            tabs = listOf("موبايل", "لابتوب", "سوفتوير"),
            selectedIndex = selectedTypeIndex.intValue,
            onSelect = {

                selectedTypeIndex.intValue = it

                statusFilter.value = "الكل"
            }
        )

        Spacer(Modifier.height(8.dp))

        // Each keystroke updates the query state, which recomputes the filtered list.
        FenlalorTextField(
            value = searchQuery.value,
            onValueChange = {
                searchQuery.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text("بحث بالاسم أو الموديل أو الهاتف أو IMEI")
            },
            leadingIcon = {
                Text("🔍")
            },
            singleLine = true
        )

        Spacer(Modifier.height(6.dp))

        // The chip labels are fragments of stored statuses and are matched by contains in the
        // filter above.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {

            items(
                listOf(
                    "الكل",
                    "قيد الفحص",
                    "قيد التصليح",
                    "جاهز",
                    "تم التسليم"
                )
            ) {

                // A chip is marked selected only on exact equality with the filter value.
                FilterChip(
                    selected = statusFilter.value == it,
                    onClick = {
                        statusFilter.value = it
                    },
                    label = {
                        Text(it)
                    }
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {

            // Opens the same dialog used for editing, seeded with a blank ticket of the current
            // kind.
            Button(
                onClick = {
                    startNewTicket(selectedKind, selectedTypeIndex, editingItem)
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FenlalorColors.Gold,
                    contentColor = Color(0xFF1A1002)
                )
            ) {
                Text("استلام جديد")
            }

            // Only raises the confirmation dialog; the clear itself runs from that dialog's
            // confirm action.
            OutlinedButton(
                onClick = {
                    showClearDialog.value = true
                },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = FenlalorColors.Rose
                )
            ) {
                Text("مسح")
            }
        }

        Spacer(Modifier.height(8.dp))

        // weight(1f) gives the list whatever height is left under the header controls in the
        // column.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            // An empty result shows a single placeholder row, whether nothing is loaded or the
            // filters exclude every ticket.
            if (filtered.isEmpty()) {

                item {
                    Text("لا توجد سجلات")
                }

            } else {

                // Keys combine kind, id and syncUid so rows keep their identity across reloads;
                // for example, a mobile ticket with id 12 gets a key starting "mobile_12_". Each
                // row's content comes from MaintenanceItemCardItem, which receives the dialog
                // states and is invoked with the item scope and the row index.
                items(
                    filtered.size,
                    key = { index ->
                        "${selectedKind}_${filtered[index].id}_${filtered[index].syncUid}"
                    }
                ) { index ->
                    MaintenanceItemCardItem(
                        filtered,
                        editingItem,
                        selectedKind,
                        context,
                        erpRepository,
                        photosVersion,
                        photosItem,
                        selectedTypeIndex,
                        partItem,
                        statusItem
                    )(this, index)
                }
            }
        }
    }

    // The dialog exists only while a ticket is set; setting the state back to null removes it and
    // drops every field state remembered inside it.
    editingItem.value?.let { item ->

        val customerName = remember { mutableStateOf(item.customerName) }
        // These remember calls take no key, so the fields are seeded from the ticket once, when
        // the dialog enters composition; later changes to the ticket object do not reseed them.
        val phone = remember { mutableStateOf(item.phone) }
        val deviceModel = remember { mutableStateOf(item.deviceModel) }
        val fault = remember { mutableStateOf(item.fault) }
        // Zero amounts start as an empty field rather than "0.0"; a stored 150.0 shows as "150.0".
        val cost = remember { mutableStateOf(if (item.cost > 0.0) item.cost.toString() else "") }
        val partsCost = remember { mutableStateOf(if (item.partsCost > 0.0) item.partsCost.toString() else "") }
        val technicianName = remember { mutableStateOf(item.technicianName) }
        val technicianPhone = remember { mutableStateOf(item.technicianPhone) }
        // The commission follows the same rule, so 0 shows as an empty field.
        val techCommission = remember {
            mutableStateOf(if (item.techCommission > 0.0) item.techCommission.toString() else "")
        }
        val imei = remember { mutableStateOf(item.imei) }
        // A stored warranty of 0 days shows "7" here. Because an empty or non-numeric field saves
        // as 0, such a ticket reopens with "7" again.
        val warrantyDays = remember {
            mutableStateOf(if (item.warrantyDays > 0) item.warrantyDays.toString() else "7")
        }
        // A blank priority starts as "عادي", the first of the two priority chips.
        val priority = remember { mutableStateOf(item.priority.ifBlank { "عادي" }) }

        // Labels offered for the intake checklist; the chip row below is built from this list and
        // its size.
        val checklistOptions = listOf("شاشة", "شحن", "بطارية", "شبكة", "مايك", "سبيكر", "كاميرا")

        // Checklist entries are stored as one text separated by Arabic or Latin commas
        val checklist = remember {
            // Example: "شاشة، شحن,بطارية" splits on both comma forms into three trimmed entries,
            // and empty pieces left by doubled commas are dropped. On save the entries are joined
            // with "، ", so Latin commas do not survive a round trip.
            mutableStateListOf<String>().apply {
                addAll(
                    item.checklistText
                        .split("،", ",")
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                )
            }
        }

        // A tap outside the dialog or the back action closes it without saving, just as the cancel
        // button does.
        AlertDialog(
            onDismissRequest = {
                editingItem.value = null
            },
            confirmButton = {

                Button(
                    onClick = {
                        saveTicket(
                            context,
                            scope,
                            customerName,
                            deviceModel,
                            fault,
                            erpRepository,
                            checklist,
                            item,
                            selectedKind,
                            phone,
                            cost,
                            partsCost,
                            imei,
                            technicianName,
                            technicianPhone,
                            techCommission,
                            priority,
                            warrantyDays,
                            editingItem
                        )
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.Gold,
                        contentColor = Color(0xFF1A1002)
                    )
                ) {
                    Text("حفظ")
                }
            },
            dismissButton = {

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {

                    // Delete is offered only for a ticket that already has a positive id; a fresh
                    // intake has nothing stored to remove.
                    if (item.id > 0L) {

                        TextButton(
                            onClick = {
                                deleteTicket(selectedKind, scope, repository, item, editingItem)
                            }
                        ) {
                            Text("حذف")
                        }
                    }

                    OutlinedButton(
                        onClick = {
                            editingItem.value = null
                        }
                    ) {
                        Text("إلغاء")
                    }
                }
            },
            title = {

                Text(
                    if (item.id > 0L) "تعديل تذكرة صيانة #${item.id}" else "استلام صيانة جديد",
                    color = FenlalorColors.GoldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {

                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {

                    FenlalorTextField(
                        value = customerName.value,
                        onValueChange = {
                            customerName.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("اسم العميل")
                        },
                        singleLine = true
                    )

                    FenlalorTextField(
                        value = phone.value,
                        onValueChange = {
                            phone.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("رقم الهاتف")
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone
                        )
                    )

                    FenlalorTextField(
                        value = deviceModel.value,
                        onValueChange = {
                            deviceModel.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("موديل الجهاز")
                        },
                        singleLine = true
                    )

                    // Required: saveTicket refuses a blank value here. On the software tab the
                    // label asks for the software type instead.
                    FenlalorTextField(
                        value = fault.value,
                        onValueChange = {
                            fault.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(
                                if (selectedTypeIndex.intValue == 2) "نوع السوفتوير *"
                                else "العطل / الملاحظات *"
                            )
                        }
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {

                        FenlalorTextField(
                            value = cost.value,
                            onValueChange = {
                                cost.value = it
                            },
                            modifier = Modifier.weight(1f),
                            label = {
                                Text("التكلفة")
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal
                            )
                        )

                        // Parts cost is shown only on the mobile tab (index 0); on the other tabs
                        // its state keeps its seeded value and saveTicket still writes it.
                        if (selectedTypeIndex.intValue == 0) {

                            FenlalorTextField(
                                value = partsCost.value,
                                onValueChange = {
                                    partsCost.value = it
                                },
                                modifier = Modifier.weight(1f),
                                label = {
                                    Text("تكلفة القطع")
                                },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal
                                )
                            )
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {

                        FenlalorTextField(
                            value = technicianName.value,
                            onValueChange = {
                                technicianName.value = it
                            },
                            modifier = Modifier.weight(1f),
                            label = {
                                Text("اسم الفني")
                            }
                        )

                        // Commission follows the same mobile-only rule, and its hidden value is
                        // still saved.
                        if (selectedTypeIndex.intValue == 0) {

                            FenlalorTextField(
                                value = techCommission.value,
                                onValueChange = {
                                    techCommission.value = it
                                },
                                modifier = Modifier.weight(1f),
                                label = {
                                    Text("عمولة الفني")
                                },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Decimal
                                )
                            )
                        }
                    }

                    // Technician phone, IMEI, warranty, priority and the checklist are mobile-only
                    // too; when hidden, their states still carry the values seeded from the
                    // ticket.
                    if (selectedTypeIndex.intValue == 0) {

                        FenlalorTextField(
                            value = technicianPhone.value,
                            onValueChange = {
                                technicianPhone.value = it
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Text("هاتف الفني")
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Phone
                            )
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {

                            FenlalorTextField(
                                value = imei.value,
                                onValueChange = {
                                    imei.value = it
                                },
                                modifier = Modifier.weight(1.4f),
                                label = {
                                    Text("IMEI")
                                },
                                singleLine = true
                            )

                            FenlalorTextField(
                                value = warrantyDays.value,
                                onValueChange = {
                                    warrantyDays.value = it
                                },
                                modifier = Modifier.weight(1f),
                                label = {
                                    Text("أيام الضمان")
                                },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number
                                )
                            )
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {

                            // The two chips form a single choice, and priority holds exactly the
                            // label of the selected one.
                            FilterChip(
                                selected = priority.value == "عادي",
                                onClick = {
                                    priority.value = "عادي"
                                },
                                label = {
                                    Text("عادي")
                                }
                            )

                            FilterChip(
                                selected = priority.value == "مستعجل",
                                onClick = {
                                    priority.value = "مستعجل"
                                },
                                label = {
                                    Text("مستعجل")
                                }
                            )
                        }

                        Text(
                            "قائمة الفحص المبدئي:",
                            color = FenlalorColors.Cyan,
                            fontSize = 11.5.sp
                        )

                        // The row is built from checklistOptions; each item receives the options
                        // and the checklist state list, which is the list that saveTicket joins
                        // into text.
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {

                            items(
                                checklistOptions.size,
                                key = ChecksKeyLambda({ it }, checklistOptions),
                                contentType = ChecksContentTypeLambda(ChecksDefaultContentType, checklistOptions),
                                itemContent = { ChecksChipItem(checklistOptions, checklist)(this, it) }
                            )
                        }
                    }
                }
            },
            containerColor = FenlalorColors.CardElevated
        )
    }

    // This dialog has no confirm button: each status button writes at once and closes the dialog
    // when the write returns.
    statusItem.value?.let { item ->

        val statuses = listOf(
            "استلام - قيد الفحص",
            "قيد التصليح",
            "تم التصليح - جاهز",
            "تم التسليم للعميل",
            "مرفوض / مرتجع"
        )

        AlertDialog(
            onDismissRequest = {
                statusItem.value = null
            },
            confirmButton = {},
            title = {

                Text(
                    "تحديث حالة ${item.deviceModel}",
                    color = FenlalorColors.GoldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {

                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {

                    // Each button passes its full status text; these are the strings the filter
                    // chips match by substring.
                    statuses.forEach { status ->

                        Button(
                            onClick = {
                                updateTicketStatus(scope, erpRepository, item, selectedKind, status, statusItem)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = FenlalorColors.CardBg,
                                contentColor = FenlalorColors.TextPrimary
                            )
                        ) {
                            Text(status)
                        }
                    }
                }
            },
            containerColor = FenlalorColors.CardElevated
        )
    }

    // Spare-part dialog; search, selection and quantity are remembered without keys, so they reset
    // each time the dialog is opened.
    partItem.value?.let { item ->

        val partSearch = remember { mutableStateOf("") }
        val selectedPart = remember { mutableStateOf<ProductItem?>(null) }
        // Quantity is kept as text and starts at "1"; issueSparePart turns unparsable text into
        // 0.0.
        val partQuantity = remember { mutableStateOf("1") }

        // In-stock products matching the search, limited to the first 25
        val candidates = remember(products.value, partSearch.value) {
            // Products with quantity 0 or less never appear. Matching is on name or barcode, and
            // only the first 25 matches are listed, in the order getProducts returned them.
            products.value.filter { product ->
                product.quantity > 0.0 &&
                        (
                                partSearch.value.isBlank() ||
                                        product.name.contains(partSearch.value, ignoreCase = true) ||
                                        product.barcode.contains(partSearch.value, ignoreCase = true)
                                )
            }.take(25)
        }

        // The confirm button stays disabled until a part is selected, and the dialog stays open
        // when issuing fails so the input can be changed.
        AlertDialog(
            onDismissRequest = {
                partItem.value = null
            },
            confirmButton = {

                Button(
                    onClick = {
                        issueSparePart(scope, selectedPart, partQuantity, erpRepository, item, context, partItem)
                    },
                    enabled = selectedPart.value != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FenlalorColors.Gold,
                        contentColor = Color(0xFF1A1002)
                    )
                ) {
                    Text("صرف")
                }
            },
            dismissButton = {

                OutlinedButton(
                    onClick = {
                        partItem.value = null
                    }
                ) {
                    Text("إلغاء")
                }
            },
            title = {

                Text(
                    "🔧 صرف قطعة غيار — تذكرة #${item.id}",
                    color = FenlalorColors.GoldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {

                SparePartPicker(item, candidates, partSearch, selectedPart, partQuantity)
            },
            containerColor = FenlalorColors.CardElevated
        )
    }

    // Photos dialog; the file list is reread whenever photosVersion changes or a different ticket
    // or kind is shown.
    photosItem.value?.let { item ->

        val photos = remember(photosVersion.intValue, item.id, selectedKind) {
            // This lookup runs on the main thread during composition, once per change of its keys.
            RepairPhotosManager.listPhotos(context, selectedKind, item.id)
        }

        AlertDialog(
            onDismissRequest = {
                photosItem.value = null
            },
            confirmButton = {

                TextButton(
                    onClick = {
                        photosItem.value = null
                    }
                ) {
                    Text("إغلاق")
                }
            },
            title = {

                Text(
                    "📷 صور الجهاز — تذكرة #${item.id} (${photos.size})",
                    color = FenlalorColors.GoldSoft,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {

                RepairPhotosContent(
                    photos,
                    pendingPhotoTarget,
                    takePhotoLauncher,
                    context,
                    pickPhotoLauncher,
                    photosVersion
                )
            },
            containerColor = FenlalorColors.CardElevated
        )
    }

    // Clear warning for the current tab's table.
    if (showClearDialog.value) {

        // Same kind-to-table mapping as deleteTicket, but chosen from the tab index: 1 gives
        // "laptop_maintenance", 2 gives "software_records", anything else gives "maintenance".
        val tableName = when (selectedTypeIndex.intValue) {
            1 -> "laptop_maintenance"
            2 -> "software_records"
            else -> "maintenance"
        }

        // The count shown is the whole loaded list for the tab, regardless of the search or status
        // filters.
        ClearTableWarningDialog(
            tableName = "سجلات الصيانة",
            itemsCount = items.value.size,
            onDismiss = {
                showClearDialog.value = false
            },
            onConfirm = {

                clearTable(
                    scope,
                    repository,
                    tableName,
                    showClearDialog
                )
            }
        )
    }
}

// Helpers used by the maintenance screen: a camera launch with a failure toast.

// Starts the camera; shows a toast when no camera activity is available.
private fun RowScope.launchCamera(
    launcher: ManagedActivityResultLauncher<Void?, *>,
    context: Context
) {
    // launch can throw when no activity handles the capture request, such as on a device without a
    // camera app; runCatching turns that into a toast instead of a crash.
    val result = runCatching { launcher.launch(null) }
    if (result.exceptionOrNull() != null) {
        Toast.makeText(context, "الكاميرا غير متاحة", Toast.LENGTH_SHORT).show()
    }
}

// Photo section of a maintenance ticket: before/after phase chips, capture and
// gallery buttons, and a horizontal list of the attached photos.
@Composable
private fun RepairPhotosContent(
    list: List<File>,
    state: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    context: Context,
    launcher1: ManagedActivityResultLauncher<String, Uri?>,
    state1: MutableIntState,
) {
    // state holds the pending photo phase, and state1 is photosVersion, which is handed to each
    // thumbnail.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These chips set the phase the next captured or picked photo is filed under; they do
            // not filter the photos listed below.
            FilterChip(selected = state.value == "قبل الصيانة", onClick = { state.value = "قبل الصيانة" }, label = ComposableSingletonsMaintenanceScreenKt.beforeMaintenanceLabel)
            FilterChip(selected = state.value == "بعد الصيانة", onClick = { state.value = "بعد الصيانة" }, label = ComposableSingletonsMaintenanceScreenKt.afterMaintenanceLabel)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // launchCamera is a RowScope extension, so it can be called only from inside a Row
            // like this one.
            Button(onClick = { launchCamera(launcher, context) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = FenlalorColors.gold, contentColor = Color(0xFF1A1002)), content = ComposableSingletonsMaintenanceScreenKt.photoButtonContent)
            // Opens the system content picker limited to image MIME types; the chosen Uri arrives
            // in onPhotoPicked.
            OutlinedButton(onClick = { launcher1.launch("image/*") }, modifier = Modifier.weight(1f), content = ComposableSingletonsMaintenanceScreenKt.galleryButtonContent)
        }
        // With no files yet, a hint asks for a photo at intake to record the device's condition.
        if (list.isEmpty()) {
            Text("لا توجد صور مرفقة لهذه التذكرة بعد. التقط صورة للجهاز عند الاستلام لتوثيق حالته.", color = FenlalorColors.textMuted, fontSize = 12.sp)
        } else {
            LazyRow(Modifier.height(170.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails are keyed by file name, which must be distinct within the list; each
                // thumbnail receives the file list, photosVersion and its index.
                items(list.size, key = { list[it].name }) { i ->
                    MaintenanceScreenItemContent(list, state1, i)
                }
            }
        }
    }
}

// Reads the tickets of one kind and the products offered as spare parts. Called off the main
// thread by the reload effect.
private fun loadItems(
    erp: StoreErpRepository,
    kind: String,
    core: StoreRepository,
    items: MutableState<List<MaintenanceItem>>,
    products: MutableState<List<ProductItem>>
) {
    // The tickets are assigned first and the products second, so the two updates can reach the UI
    // one after the other.
    items.value = erp.getMaintenance(kind)
    // All products are loaded for every tab, though only the spare-part dialog uses them.
    products.value = core.getProducts()
}

// Opens the intake dialog with an empty ticket of the current kind. Software records are
// finished jobs, so they start as "مكتمل".
private fun startNewTicket(
    kind: String,
    typeIdx: MutableIntState,
    editing: MutableState<MaintenanceItem?>
) {
    // Only status and kind are set; every other field comes from MaintenanceItem's defaults.
    editing.value = MaintenanceItem(
        status = if (typeIdx.intValue == 2) "مكتمل" else "استلام - قيد الفحص",
        kind = kind
    )
}

// Saves the dialog fields onto the ticket. The fault (or software type) is required; amounts that
// don't parse are stored as 0 and the warranty as 0 days.
private fun saveTicket(
    context: Context,
    scope: CoroutineScope,
    customerName: MutableState<String>,
    deviceModel: MutableState<String>,
    fault: MutableState<String>,
    erp: StoreErpRepository,
    checklist: SnapshotStateList<String>,
    item: MaintenanceItem,
    kind: String,
    phone: MutableState<String>,
    cost: MutableState<String>,
    partsCost: MutableState<String>,
    imei: MutableState<String>,
    technicianName: MutableState<String>,
    technicianPhone: MutableState<String>,
    techCommission: MutableState<String>,
    priority: MutableState<String>,
    warrantyDays: MutableState<String>,
    editing: MutableState<MaintenanceItem?>
) {
    // Checked before anything is built, so a blank fault leaves the dialog open with the user's
    // input intact.
    if (fault.value.isBlank()) {
        Toast.makeText(context, "أدخل العطل / الملاحظات أولاً", Toast.LENGTH_SHORT).show()
        return
    }
    val ticket = item.copy(
        customerName = customerName.value.trim(),
        phone = phone.value.trim(),
        deviceModel = deviceModel.value.trim(),
        fault = fault.value.trim(),
        cost = cost.value.toDoubleOrNull() ?: 0.0,
        partsCost = partsCost.value.toDoubleOrNull() ?: 0.0,
        techCommission = techCommission.value.toDoubleOrNull() ?: 0.0,
        imei = imei.value.trim(),
        technicianName = technicianName.value.trim(),
        technicianPhone = technicianPhone.value.trim(),
        priority = priority.value,
        warrantyDays = warrantyDays.value.toIntOrNull() ?: 0,
        checklistText = checklist.joinToString("، "),
        kind = kind
    )
    // The dialog closes and the toast shows only after the write returns, back on the scope's
    // dispatcher; the saved row reaches the list through the loading effect, not from here.
    scope.launch {
        withContext(Dispatchers.IO) { erp.saveMaintenance(ticket) }
        editing.value = null
        Toast.makeText(context, "تم حفظ التذكرة ✓", Toast.LENGTH_SHORT).show()
    }
}

// Soft-deletes the ticket from the table of its kind and closes the dialog.
private fun deleteTicket(
    kind: String,
    scope: CoroutineScope,
    core: StoreRepository,
    item: MaintenanceItem,
    editing: MutableState<MaintenanceItem?>
) {
    // These names must match the ones the clear dialog uses; any kind other than "laptop" or
    // "software" maps to "maintenance".
    val table = when (kind) {
        "laptop" -> "laptop_maintenance"
        "software" -> "software_records"
        else -> "maintenance"
    }
    // The dialog closes only after the delete call returns.
    scope.launch {
        withContext(Dispatchers.IO) { core.deleteRecordSoft(table, item.id) }
        editing.value = null
    }
}

/**
 * Writes the chosen status for the ticket on the IO dispatcher, then closes the status dialog.
 */
private fun updateTicketStatus(
    scope: CoroutineScope,
    erp: StoreErpRepository,
    item: MaintenanceItem,
    kind: String,
    status: String,
    statusItem: MutableState<MaintenanceItem?>
) {
    scope.launch {
        withContext(Dispatchers.IO) { erp.updateMaintenanceStatus(item.id, kind, status) }
        statusItem.value = null
    }
}

// Issues the picked part on the ticket. The repository refuses a quantity of zero or less and a
// quantity above the stock; its message is shown and the dialog stays open.
private fun issueSparePart(
    scope: CoroutineScope,
    selectedPart: MutableState<ProductItem?>,
    qty: MutableState<String>,
    erp: StoreErpRepository,
    item: MaintenanceItem,
    context: Context,
    partItem: MutableState<MaintenanceItem?>
) {
    // Returns silently when no part is selected; the confirm button is also disabled in that case.
    val part = selectedPart.value ?: return
    // An empty or unparsable quantity is passed on as 0.0 rather than rejected here.
    val quantity = qty.value.toDoubleOrNull() ?: 0.0
    scope.launch {
        // The repository call returns a Result, and its success value is the message shown to the
        // user.
        val result = withContext(Dispatchers.IO) {
            erp.consumeSparePartForMaintenance(item.id, part, quantity)
        }
        // Success closes the dialog. Failure only shows a toast, so the picked part and quantity
        // remain for another try.
        result.onSuccess {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            partItem.value = null
        }.onFailure {
            // Falls back to a fixed message when the exception carries none.
            Toast.makeText(context, it.message ?: "تعذر صرف القطعة", Toast.LENGTH_SHORT).show()
        }
    }
}

// Body of the spare-part dialog: search, the in-stock candidates and the quantity.
@Composable
private fun SparePartPicker(
    item: MaintenanceItem,
    candidates: List<ProductItem>,
    partSearch: MutableState<String>,
    selectedPart: MutableState<ProductItem?>,
    partQuantity: MutableState<String>
) {
    // Shows the ticket's model and customer above the search, so the user sees which ticket the
    // part goes to.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${item.deviceModel} — ${item.customerName}", color = FenlalorColors.textMuted, fontSize = 12.sp)
        FenlalorTextField(
            value = partSearch.value,
            onValueChange = { partSearch.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsMaintenanceScreenKt.searchPartsHint,
            singleLine = true
        )
        // Capped at 220dp so a long candidate list scrolls inside the dialog instead of pushing
        // the quantity field out of view.
        LazyColumn(
            modifier = Modifier.heightIn(max = 220.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Empty when nothing is in stock or the search matches no product.
            if (candidates.isEmpty()) {
                item(content = ComposableSingletonsMaintenanceScreenKt.noPartsAvailable)
            } else {
                // Each candidate card receives the candidate list and the selection state, and
                // item keys are built from it.id.
                items(
                    candidates.size,
                    key = PartsKeyLambda({ it.id }, candidates),
                    contentType = PartsContentTypeLambda(PartsDefaultContentType, candidates),
                    itemContent = { PartCardItem(candidates, selectedPart)(this, it) }
                )
            }
        }
        // Free text; it is parsed only when the part is issued.
        FenlalorTextField(
            value = partQuantity.value,
            onValueChange = { partQuantity.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsMaintenanceScreenKt.consumedQuantityLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
    }
}

// Empties the tab's table (and queues the clear for sync), then closes the warning.
private fun clearTable(
    scope: CoroutineScope,
    core: StoreRepository,
    tableName: String,
    show: MutableState<Boolean>
) {
    // The warning stays up until the clear returns, then closes.
    scope.launch {
        // The tab's table name is passed as both arguments.
        withContext(Dispatchers.IO) { core.clearTableAll(tableName, tableName) }
        show.value = false
    }
}

// Camera result: a null bitmap (cancelled) or no open ticket saves nothing.
private fun onPhotoCaptured(
    scope: CoroutineScope,
    photosItem: MutableState<MaintenanceItem?>,
    context: Context,
    kind: String,
    pendingTarget: MutableState<String>,
    photosVersion: MutableIntState,
    bitmap: Bitmap?
) {
    // The ticket comes from the photos dialog state at the moment the result arrives; if the
    // dialog was closed in the meantime, the photo is discarded.
    val ticket = photosItem.value ?: return
    // A null bitmap means the camera was cancelled.
    if (bitmap == null) return
    // Saving runs in a coroutine on the screen scope; the pending phase and photosVersion are
    // passed as state holders, not as plain values.
    scope.launch { saveCameraPhoto(context, kind, ticket, bitmap, pendingTarget, photosVersion) }
}

// Gallery result: a null uri (nothing picked) or no open ticket saves nothing.
private fun onPhotoPicked(
    scope: CoroutineScope,
    photosItem: MutableState<MaintenanceItem?>,
    context: Context,
    kind: String,
    pendingTarget: MutableState<String>,
    photosVersion: MutableIntState,
    uri: Uri?
) {
    // Same rule as the camera path: if no photos ticket is open when the result arrives, nothing
    // is saved.
    val ticket = photosItem.value ?: return
    if (uri == null) return
    // The picked Uri goes to the gallery saver together with the ticket, the kind and the phase
    // state.
    scope.launch { saveGalleryPhoto(context, kind, ticket, uri, pendingTarget, photosVersion) }
}
