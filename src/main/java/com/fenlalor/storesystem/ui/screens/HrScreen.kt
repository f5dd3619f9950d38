/*
 * Shows the staff screen as four tabs over one lazy list: employees with a role filter, then
 * attendance, advances and payroll, each filtered by an employee picked from a chip row. HrScreen
 * keeps the four lists in state and refills them on the IO dispatcher through HrDataLoader
 * whenever SyncCoordinator's tick changes. Dialogs are driven by shared MutableState holders: a
 * non-null editing or payroll employee opens EmployeeDialog or PayrollDialog, and the card
 * builders below write those same holders. On confirm, each dialog writes through
 * StoreErpRepository on IO and closes only after the write returns.
 */
package com.fenlalor.storesystem.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.AttendanceItem
import com.fenlalor.storesystem.data.model.EmployeeAdvanceItem
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.PayrollItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorPrimaryButton
import com.fenlalor.storesystem.ui.theme.FenlalorSegmentedTabs
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.fenlalor.storesystem.ui.theme.FenlalorTonalButton
import com.fenlalor.storesystem.ui.theme.StatusPill
import com.fenlalor.storesystem.ui.theme.fmtMoney
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** شؤون الموظفين: الموظفون، الحضور والانصراف، السلف والخصومات، المرتبات. */
@Composable
fun HrScreen() {
    val context = LocalContext.current
    // Coroutines launched from the dialogs and cards live in this scope, so they are cancelled
    // when HrScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Built once per entry into composition; without remember every recomposition would create a
    // new repository.
    val erp = remember { StoreErpRepository(context) }
    // Each new tick value restarts the LaunchedEffect below.
    val dataTick by SyncCoordinator.dataChangedTick.collectAsState()
    // The four lists start empty and stay so until the first load finishes, so the tabs first
    // render with no rows.
    val employeesState = remember { mutableStateOf<List<EmployeeItem>>(emptyList()) }
    val attendanceState = remember { mutableStateOf<List<AttendanceItem>>(emptyList()) }
    val advancesState = remember { mutableStateOf<List<EmployeeAdvanceItem>>(emptyList()) }
    val payrollsState = remember { mutableStateOf<List<PayrollItem>>(emptyList()) }
    // Every write ends in SyncCoordinator.notifyLocalDataChanged, so the tick reloads the four lists.
    LaunchedEffect(dataTick) {
        // A new tick cancels a load still in progress and starts another; the loader is handed the
        // four states to fill.
        withContext(Dispatchers.IO) { HrDataLoader(erp, employeesState, attendanceState, advancesState, payrollsState).load() }
    }
    // 0 is employees, 1 attendance, 2 advances; any other value falls to the payroll branch.
    var tab by remember { mutableIntStateOf(0) }
    // A non-null value opens EmployeeDialog for that employee and null closes it;
    // payrollEmpDelegate drives PayrollDialog the same way.
    val editingEmpDelegate = remember { mutableStateOf<EmployeeItem?>(null) }
    val payrollEmpDelegate = remember { mutableStateOf<EmployeeItem?>(null) }
    // The employee picked by the chips filters the logs and receives a new advance or deduction.
    val pickedEmpState = remember { mutableStateOf<EmployeeItem?>(null) }
    // Selected role for the employee tab; the empty string means no role filter.
    val rlState = remember { mutableStateOf("") }
    // Opens AdvanceDialog, but only while an employee is also picked.
    var addingAdvance by remember { mutableStateOf(false) }
    // Read once per composition, so the click handlers and the dialog check below see the values
    // from this pass.
    val employees = employeesState.value
    val picked = pickedEmpState.value

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // The count comes from the full employee list, not the role-filtered one, e.g. 5 employees
        // with 2 shown by role still reads 5.
        FenlalorSegmentedTabs(tabs = listOf("الموظفين (${employees.size})", "الحضور", "السلف والخصومات", "المرتبات"), selectedIndex = tab, onSelect = { tab = it })
        Spacer(Modifier.height(8.dp))
        // weight(1f) lets the list take the height left under the tabs and spacer.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tab == 0) {
                // Role chips come from the loaded employees: blank roles are dropped and repeats
                // merged, e.g. roles A, blank, A, B give chips A and B.
                val roles = employees.map { it.role }.filter { it.isNotBlank() }.distinct()
                // EmployeeDialog titles itself as new whenever the employee id is not above zero,
                // so a default EmployeeItem starts a new record.
                item { FenlalorPrimaryButton(text = "+ موظف جديد", onClick = { editingEmpDelegate.value = EmployeeItem() }, modifier = Modifier.fillMaxWidth()) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // No key is passed, so the role chips are tracked by position only.
                        items(roles.size, contentType = HrStringItemsContentType(HrStringItemsDefaultKey(), roles)) { HrStringFilterChip(roles, rlState)(this, it) }
                    }
                }
                // A blank filter keeps everyone; otherwise the role must equal it exactly, e.g.
                // filter B keeps only employees whose role is B.
                val shown = employees.filter { rlState.value.isBlank() || it.role == rlState.value }
                // Keys carry a tab prefix (emp_, att_, adv_, pay_) so rows from different tabs
                // never share a key in the one LazyColumn; two employees with the same id would
                // give a duplicate key, which LazyColumn rejects with an exception.
                items(shown.size, key = HrEmployeeCardKey({ "emp_${(it as EmployeeItem).id}" }, shown), contentType = HrEmployeeCardContentType(HrEmployeeCardNullContentType, shown)) {
                    HrEmployeeCardItem(shown, editingEmpDelegate, scope, erp, context, payrollEmpDelegate)(this, it)
                }
            } else {
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The employee chip row is shared by tabs 1 to 3, so the picked employee
                        // stays applied when switching among them.
                        items(employees.size, contentType = HrEmployeeItemsContentType(HrEmployeeItemsDefaultKey(), employees)) { HrEmployeeFilterChip(employees, pickedEmpState)(this, it) }
                    }
                }
                if (tab == 1) {
                    // With no pick every row shows; a pick keeps rows whose empId equals its id.
                    val rows = attendanceState.value.filter { picked == null || it.empId == picked.id }
                    items(rows.size, key = HrAttendanceCardKey({ "att_${(it as AttendanceItem).id}" }, rows), contentType = HrAttendanceCardContentType(HrAttendanceCardNullContentType, rows)) { HrAttendanceCardItem(rows)(this, it) }
                } else if (tab == 2) {
                    item {
                        // Without a picked employee the entry would have no owner, so the button
                        // only shows a toast.
                        FenlalorPrimaryButton(text = "+ سلفة / خصم / مكافأة", modifier = Modifier.fillMaxWidth(), onClick = {
                            if (picked == null) Toast.makeText(context, "اختر الموظف أولاً", Toast.LENGTH_SHORT).show() else addingAdvance = true
                        })
                    }
                    val rows = advancesState.value.filter { picked == null || it.empId == picked.id }
                    items(rows.size, key = HrAdvanceCardKey({ "adv_${(it as EmployeeAdvanceItem).id}" }, rows), contentType = HrAdvanceCardContentType(HrAdvanceCardNullContentType, rows)) { HrAdvanceCardItem(rows)(this, it) }
                } else {
                    val rows = payrollsState.value.filter { picked == null || it.empId == picked.id }
                    // { null } gives the same null content type as the shared null objects used by
                    // the other tabs.
                    items(rows.size, key = HrPayrollCardKey({ "pay_${(it as PayrollItem).id}" }, rows), contentType = HrPayrollCardContentType({ null }, rows)) { HrPayrollCardItem(rows)(this, it) }
                }
            }
        }
    }

    // The dialogs sit after the Column so they are composed on top of the list; each shows only
    // while its holder is non-null.
    editingEmpDelegate.value?.let { emp -> EmployeeDialog(emp, scope, erp, editingEmpDelegate) }
    payrollEmpDelegate.value?.let { emp -> PayrollDialog(emp, scope, erp, payrollEmpDelegate) }
    // The lambda clears the flag both on dismiss and after a finished save.
    if (addingAdvance && picked != null) AdvanceDialog(picked, scope, erp) { addingAdvance = false }
}

@Composable
private fun EmployeeDialog(emp: EmployeeItem, scope: CoroutineScope, erp: StoreErpRepository, editing: MutableState<EmployeeItem?>) {
    val context = LocalContext.current
    // remember has no key, so the fields are seeded from emp only when the dialog enters
    // composition; closing sets editing to null, which removes it, so the next opening seeds
    // again.
    var name by remember { mutableStateOf(emp.empName) }
    var username by remember { mutableStateOf(emp.username) }
    var phone by remember { mutableStateOf(emp.phone) }
    var role by remember { mutableStateOf(emp.role) }
    var department by remember { mutableStateOf(emp.department) }
    // A salary of zero or less starts as an empty field rather than 0.0; e.g. 1500.0 shows as
    // 1500.0.
    var salary by remember { mutableStateOf(if (emp.salary > 0) emp.salary.toString() else "") }
    var commRate by remember { mutableStateOf(if (emp.commRate > 0) emp.commRate.toString() else "") }
    var startTime by remember { mutableStateOf(emp.workStartTime) }
    val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text(if (emp.id > 0) "تعديل موظف" else "موظف جديد") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FenlalorTextField(value = name, onValueChange = { name = it }, label = { Text("اسم الموظف *") }, singleLine = true)
                FenlalorTextField(value = username, onValueChange = { username = it }, label = { Text("اسم المستخدم") }, singleLine = true)
                FenlalorTextField(value = phone, onValueChange = { phone = it }, label = { Text("الموبايل") }, singleLine = true)
                FenlalorTextField(value = role, onValueChange = { role = it }, label = { Text("الوظيفة") }, singleLine = true)
                FenlalorTextField(value = department, onValueChange = { department = it }, label = { Text("القسم") }, singleLine = true)
                FenlalorTextField(value = salary, onValueChange = { salary = it }, label = { Text("الراتب الأساسي") }, singleLine = true, keyboardOptions = number)
                FenlalorTextField(value = commRate, onValueChange = { commRate = it }, label = { Text("نسبة العمولة %") }, singleLine = true, keyboardOptions = number)
                // Free text with no format check; only the label asks for HH:mm.
                FenlalorTextField(value = startTime, onValueChange = { startTime = it }, label = { Text("موعد الحضور (HH:mm)") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) {
                    // The name is the only required field, and the dialog stays open.
                    Toast.makeText(context, "أدخل اسم الموظف", Toast.LENGTH_SHORT).show()
                } else {
                    val saved = emp.copy(empName = name.trim(), username = username.trim(), phone = phone.trim(), role = role.trim(), department = department.trim(),
                        salary = salary.toDoubleOrNull() ?: 0.0, commRate = commRate.toDoubleOrNull() ?: 0.0, workStartTime = startTime.trim())
                    // The dialog closes only after saveEmployee returns.
                    scope.launch {
                        withContext(Dispatchers.IO) { erp.saveEmployee(saved) }
                        editing.value = null
                    }
                }
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text("إلغاء") } },
    )
}

@Composable
private fun AdvanceDialog(emp: EmployeeItem, scope: CoroutineScope, erp: StoreErpRepository, onClose: () -> Unit) {
    val context = LocalContext.current
    // Starts on the first of the three types offered by the chips below.
    var advType by remember { mutableStateOf("سلفة") }
    var amount by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("سلفة / خصم لـ ${emp.empName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly one chip shows as selected, the one equal to advType.
                    listOf("سلفة", "خصم", "مكافأة").forEach { t -> FilterChip(selected = advType == t, onClick = { advType = t }, label = { Text(t) }) }
                }
                FenlalorTextField(value = amount, onValueChange = { amount = it }, label = { Text("المبلغ *") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                FenlalorTextField(value = notes, onValueChange = { notes = it }, label = { Text("ملاحظات") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // addEmployeeAdvance drops zero or negative amounts without a word, so the dialog says so and stays open.
                val value = amount.toDoubleOrNull() ?: 0.0
                if (value <= 0.0) {
                    Toast.makeText(context, "أدخل مبلغاً أكبر من الصفر", Toast.LENGTH_SHORT).show()
                } else {
                    scope.launch {
                        // Notes are trimmed, while the chosen type and parsed amount go to the
                        // repository as they are.
                        withContext(Dispatchers.IO) { erp.addEmployeeAdvance(emp, advType, value, notes.trim()) }
                        // Runs after the write returns; it clears addingAdvance in HrScreen, which
                        // removes this dialog.
                        onClose()
                    }
                }
            }) { Text("تسجيل") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
    )
}

@Composable
private fun PayrollDialog(emp: EmployeeItem, scope: CoroutineScope, erp: StoreErpRepository, payrollEmp: MutableState<EmployeeItem?>) {
    val context = LocalContext.current
    // Starts at the current month as yyyy-MM; Locale.US keeps the digits ASCII whatever the device
    // locale.
    var month by remember { mutableStateOf(SimpleDateFormat("yyyy-MM", Locale.US).format(Date())) }
    var bonus by remember { mutableStateOf("") }
    var deductions by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Checked by default; the value goes to issuePayroll as its last argument.
    var settle by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = { payrollEmp.value = null },
        title = { Text("صرف راتب ${emp.empName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Shown for reference only; the basic salary comes from emp and is not typed here.
                Text("الراتب الأساسي: ${fmtMoney(emp.salary)}", color = FenlalorColors.textMuted, fontSize = 12.sp)
                FenlalorTextField(value = month, onValueChange = { month = it }, label = { Text("الشهر *") }, singleLine = true)
                FenlalorTextField(value = bonus, onValueChange = { bonus = it }, label = { Text("مكافأة") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                FenlalorTextField(value = deductions, onValueChange = { deductions = it }, label = { Text("خصم يدوي") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                FenlalorTextField(value = notes, onValueChange = { notes = it }, label = { Text("ملاحظات") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = settle, onCheckedChange = { settle = it })
                    Text("تسوية السلف والخصومات المعلقة", fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (month.isBlank()) {
                    // The month is only checked for blank; any other text, even outside yyyy-MM
                    // form, is sent as it is after trimming.
                    Toast.makeText(context, "أدخل الشهر", Toast.LENGTH_SHORT).show()
                } else {
                    scope.launch {
                        // Bonus and deductions that do not parse become 0.0, so an empty field
                        // means none.
                        withContext(Dispatchers.IO) { erp.issuePayroll(emp, month.trim(), bonus.toDoubleOrNull() ?: 0.0, deductions.toDoubleOrNull() ?: 0.0, notes.trim(), settle) }
                        // Clearing the holder removes the dialog once the payroll call has
                        // returned.
                        payrollEmp.value = null
                    }
                }
            }) { Text("صرف") }
        },
        dismissButton = { TextButton(onClick = { payrollEmp.value = null }) { Text("إلغاء") } },
    )
}

/** Body of the employee card: its data and the check-in, check-out and payroll buttons. */
internal fun HrScreenEmployeeCard(emp: EmployeeItem, coroutineScope: CoroutineScope, erp: StoreErpRepository, context: android.content.Context, payrollEmpDelegate: MutableState<EmployeeItem?>): @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) leaves room at the end of the row for the status pill.
        Column(modifier = Modifier.weight(1f)) {
            Text(emp.empName, fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary)
            // Blank parts are dropped before joining, e.g. role A with no department shows just A.
            Text(listOf(emp.role, emp.department).filter { it.isNotBlank() }.joinToString(" • "), fontSize = 12.sp, color = FenlalorColors.textMuted)
            Text("الراتب: ${fmtMoney(emp.salary)} • الحضور ${emp.workStartTime}", fontSize = 12.sp, color = FenlalorColors.textMuted)
        }
        // Only inactive employees get a pill.
        if (!emp.isActive) StatusPill(text = "موقوف", color = FenlalorColors.rose)
    }
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // RecordAbsence checks in and RecordPresence checks out (see their toasts), so each button calls the one its label names.
        FenlalorTonalButton(text = "حضور", onClick = LaunchRecordAbsence(coroutineScope, context, erp, emp), modifier = Modifier.weight(1f), color = FenlalorColors.emerald)
        FenlalorTonalButton(text = "انصراف", onClick = LaunchRecordPresence(coroutineScope, context, erp, emp), modifier = Modifier.weight(1f), color = FenlalorColors.amber)
        // Setting the holder makes HrScreen open PayrollDialog for this employee.
        FenlalorTonalButton(text = "صرف راتب", onClick = { payrollEmpDelegate.value = emp }, modifier = Modifier.weight(1f), color = FenlalorColors.gold)
    }
}

/**
 * Returned as a content lambda that HrAttendanceCardItem hands to FenlalorCard.
 */
internal fun HrScreenAttendanceCard(row: AttendanceItem): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(row.empName, fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary)
            // Late rows show the lateMinutes count; the rest get an on-time pill.
            if (row.isLate) StatusPill(text = "متأخر ${row.lateMinutes} دقيقة", color = FenlalorColors.rose) else StatusPill(text = "في الموعد", color = FenlalorColors.emerald)
        }
        Text("حضور: ${row.inTime}", fontSize = 12.sp, color = FenlalorColors.textMuted)
        // A blank outTime shows a dash.
        Text("انصراف: ${row.outTime.ifBlank { "—" }}", fontSize = 12.sp, color = FenlalorColors.textMuted)
    }
}

/**
 * Content lambda passed to FenlalorCard by HrAdvanceCardItem, which also picks the card tint.
 */
internal fun HrScreenAdvanceCard(advance: EmployeeAdvanceItem): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${advance.advType} • ${advance.empName}", fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary)
            Text(fmtMoney(advance.amount), fontWeight = FontWeight.ExtraBold, color = FenlalorColors.textPrimary)
        }
        Text(advance.advDate, fontSize = 12.sp, color = FenlalorColors.textMuted)
        // The notes line is left out when blank.
        if (advance.notes.isNotBlank()) Text(advance.notes, fontSize = 12.sp, color = FenlalorColors.textMuted)
        StatusPill(text = if (advance.isSettled) "مُسوّاة" else "غير مُسوّاة", color = if (advance.isSettled) FenlalorColors.emerald else FenlalorColors.amber)
    }
}

/**
 * Content lambda that HrPayrollCardItem passes to FenlalorCard.
 */
internal fun HrScreenPayrollCard(slip: PayrollItem): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${slip.empName} • ${slip.payMonth}", fontWeight = FontWeight.Bold, color = FenlalorColors.textPrimary)
            // netPay is shown as stored on the slip; the screen does not recompute it from the
            // parts on the next line.
            Text("الصافي: ${fmtMoney(slip.netPay)}", fontWeight = FontWeight.ExtraBold, color = FenlalorColors.emerald)
        }
        Text("أساسي ${fmtMoney(slip.basicSalary)} • مكافأة ${fmtMoney(slip.bonus)} • خصومات ${fmtMoney(slip.deductions)}", fontSize = 12.sp, color = FenlalorColors.textMuted)
        Text(slip.payDate, fontSize = 12.sp, color = FenlalorColors.textMuted)
    }
}

/** A second tap on the picked employee clears the filter. */
internal fun hrToggleEmployeeFilter(e: EmployeeItem, pickedEmpState: MutableState<EmployeeItem?>) {
    // Compared by id, so a reloaded copy of the same employee still toggles off; e.g. with id 3
    // picked, tapping id 3 gives null and tapping id 4 picks 4.
    pickedEmpState.value = if (pickedEmpState.value?.id == e.id) null else e
}

internal fun hrToggleFilter(s: String, rlState: MutableState<String>) {
    // Tapping the active role clears it to the empty string, which the employee list treats as no
    // filter; any other role replaces it.
    rlState.value = if (rlState.value == s) "" else s
}

@Composable
internal fun HrEmployeeFilterLabel(e: EmployeeItem) { Text(e.empName) }

@Composable
internal fun HrFilterLabel(s: String) { Text(s) }
