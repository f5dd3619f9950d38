package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import com.fenlalor.storesystem.data.model.AttendanceItem
import com.fenlalor.storesystem.data.model.EmployeeAdvanceItem
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.PayrollItem
import kotlin.io.use

class StoreErpRepository(private val core: StoreRepository) {

    fun recordAttendance(emp: EmployeeItem, isCheckOut: Boolean) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            if (!isCheckOut) {
                var lateMins = 0
                try {
                    // Takes characters 11–15 of the timestamp as HH:mm, so this relies on the
                    // date-then-time layout of nowIso(); any other layout lands in the catch.
                    val timeStr = now.substring(11, 16)
                    val timeParts = timeStr.split(":")
                    val nowTotal = timeParts[0].toInt() * 60 + timeParts[1].toInt()
                    
                    // A blank start time falls back to 09:00; a malformed one throws and is
                    // recorded as not late.
                    val startTimeStr = emp.workStartTime.ifBlank { "09:00" }
                    val startParts = startTimeStr.split(":")
                    val startTotal = startParts[0].toInt() * 60 + startParts[1].toInt()
                    
                    // Lateness counts the full minutes from the start time, but only once past a
                    // 15-minute grace: with a 09:00 start, 09:20 gives 20 and 09:10 gives 0.
                    lateMins = if (nowTotal - startTotal > 15) nowTotal - startTotal else 0
                } catch (e: Exception) {
                    // An unreadable time is not counted as late
                }

                db.insert("attendance", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("emp_id", emp.id); put("emp_sync_uid", emp.syncUid)
                    put("in_time", now)
                    put("is_late", if (lateMins > 0) 1 else 0)
                    put("late_minutes", lateMins)
                    put("location", "موبايل")
                    put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
            } else {
                db.execSQL(
                    "UPDATE attendance SET out_time=?, updated_at=?, dirty=1 WHERE id=(SELECT id FROM attendance WHERE emp_id=? AND (out_time IS NULL OR out_time='') ORDER BY id DESC LIMIT 1)",
                    arrayOf(now, now, emp.id)
                )
            }
        }
        changed()
    }

    fun getAttendance(): List<AttendanceItem> = core.openHelper().use { helper ->
        val db = helper.readableDatabase
        val list = mutableListOf<AttendanceItem>()
        // The LEFT JOIN keeps rows whose employee no longer exists, showing a placeholder name;
        // only the 100 newest rows are returned.
        db.rawQuery("SELECT a.id, a.sync_uid, a.emp_id, a.emp_sync_uid, COALESCE(e.emp_name,'موظف'), a.in_time, a.out_time, a.notes, a.is_late, a.late_minutes, a.location FROM attendance a LEFT JOIN employees e ON e.id=a.emp_id WHERE a.deleted=0 ORDER BY a.id DESC LIMIT 100", null).use { c ->
            while (c.moveToNext()) list += AttendanceItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getString(7).orEmpty(), c.getInt(8)==1, c.getInt(9), c.getString(10).orEmpty())
        }
        list
    }

    fun getPayrolls(): List<PayrollItem> = core.openHelper().use { helper ->
        val db = helper.readableDatabase
        val list = mutableListOf<PayrollItem>()
        db.rawQuery("SELECT id, sync_uid, emp_id, emp_sync_uid, emp_name, pay_month, basic_salary, deductions, bonus, net_pay, pay_date, notes FROM payroll_vouchers WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) list += PayrollItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getString(5).orEmpty(), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getString(10).orEmpty(), c.getString(11).orEmpty())
        }
        list
    }

    fun getEmployeeAdvances(): List<EmployeeAdvanceItem> = core.openHelper().use { helper ->
        val db = helper.readableDatabase
        val list = mutableListOf<EmployeeAdvanceItem>()
        db.rawQuery(
            "SELECT id, sync_uid, emp_id, emp_sync_uid, emp_name, adv_type, amount, adv_date, notes, is_settled FROM employee_advances WHERE deleted=0 ORDER BY id DESC LIMIT 200",
            null
        ).use { c ->
            while (c.moveToNext()) list += EmployeeAdvanceItem(
                c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(),
                c.getString(4).orEmpty(), c.getString(5) ?: "سلفة", c.getDouble(6),
                c.getString(7).orEmpty(), c.getString(8).orEmpty(), c.getInt(9) == 1
            )
        }
        list
    }

    /** يسجّل عملية مالية لموظف ويسحب المبلغ من رصيد الصندوق
     *  إن كان نوعها سلفة أو مكافأة وكان deductSafe مفعّلًا. */
    fun addEmployeeAdvance(emp: EmployeeItem, advType: String, amount: Double, notes: String, deductSafe: Boolean = true) {
        // Zero or negative amounts are dropped silently, with no insert and no changed() call.
        if (amount <= 0.0) return
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The advance and its cash withdrawal commit together or not at all.
            db.beginTransaction()
            try {
                db.insertOrThrow("employee_advances", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("emp_id", emp.id); put("emp_sync_uid", emp.syncUid); put("emp_name", emp.empName)
                    put("adv_type", advType); put("amount", amount)
                    put("adv_date", now); put("notes", notes)
                    put("is_settled", 0); put("created_by", "android")
                    put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                // Only advances and bonuses draw on the safe; other types, such as deductions, are
                // recorded without moving cash.
                if (deductSafe && (advType == "سلفة" || advType == "مكافأة")) {
                    db.insert("safe_transactions", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب")
                        put("category", "سلف ومكافآت موظفين"); put("amount", amount)
                        put("notes", "$advType لـ ${emp.empName}")
                        put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    /** Adds a payroll voucher to the ledger:
     *  صافي الراتب = الراتب الأساسي + مكافأة − خصم يدوي − سلف وخصومات غير مُسوّاة (تُسوّى عند اختيار settleAdvances)، ولا يقل عن صفر.
     *  يُسجّل سطر سحب "رواتب" في الصندوق إن كان الصافي أكبر من صفر. */
    fun issuePayroll(emp: EmployeeItem, month: String, bonus: Double, deductions: Double, notes: String, settleAdvances: Boolean = true) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // Voucher, settlement and safe withdrawal share one transaction, so a failed voucher
            // insert rolls back everything.
            db.beginTransaction()
            try {
                // سحب المديونيات المعلقة (سلف وخصومات) عند صرف الراتب إذا تم الاختيار
                val pendingAdvances = if (settleAdvances) db.rawQuery(
                    "SELECT COALESCE(SUM(amount),0) FROM employee_advances WHERE deleted=0 AND emp_id=? AND is_settled=0 AND adv_type IN ('سلفة','خصم')",
                    arrayOf(emp.id.toString())
                ).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 } else 0.0
                // Example: salary 3000, bonus 200, manual deduction 100, pending 500 gives
                // deductions 600 and net 2600; with 4000 pending the net is clamped to 0.
                val totalDeductions = deductions + pendingAdvances
                val net = (emp.salary + bonus - totalDeductions).coerceAtLeast(0.0)

                // The new row id becomes settled_voucher_id below, linking settled advances to
                // this voucher.
                val payrollId = db.insertOrThrow("payroll_vouchers", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("emp_id", emp.id); put("emp_sync_uid", emp.syncUid); put("emp_name", emp.empName)
                    put("pay_month", month); put("basic_salary", emp.salary)
                    put("deductions", totalDeductions); put("bonus", bonus); put("net_pay", net)
                    put("pay_date", now); put("notes", notes)
                    put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                
                // Mark advances as settled
                if (settleAdvances && pendingAdvances > 0) {
                    db.execSQL(
                        "UPDATE employee_advances SET is_settled=1, settled_voucher_id=?, updated_at=?, dirty=1 WHERE deleted=0 AND emp_id=? AND is_settled=0",
                        arrayOf<Any>(payrollId, now, emp.id)
                    )
                }

                // A zero net writes the voucher but no safe line.
                if (net > 0) {
                    db.insert("safe_transactions", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب")
                        put("category", "رواتب"); put("amount", net)
                        put("notes", "راتب ${emp.empName} ($month)")
                        put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

}
