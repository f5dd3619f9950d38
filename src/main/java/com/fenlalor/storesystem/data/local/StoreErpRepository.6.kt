package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.DailyClosingItem
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.ShiftItem

/**
 * Adds returns, closings, shifts and employees on top of StoreRepository. Each call opens and
 * closes its own helper.
 */
class StoreErpRepository(context: Context, tenantCode: String) {
    private val core = StoreRepository(context, tenantCode)

    fun addSalesReturn(product: ProductItem, qty: Double, refundAmount: Double, customerName: String, notes: String, refundType: String, originalSaleId: Long, originalSaleSyncUid: String) {
        val now = core.nowIso()
        val syncUid = core.newUid()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The return header, its item, the stock increase and any safe withdrawal commit
            // together or not at all.
            db.beginTransaction()
            try {
                val returnValues = ContentValues().apply {
                    put("sync_uid", syncUid)
                    put("return_date", now)
                    // A blank customer name is stored as a generic customer label.
                    put("customer_name", customerName.ifBlank { "عميل" })
                    put("refund_type", refundType)
                    put("total", refundAmount)
                    put("notes", notes)
                    put("original_sale_id", originalSaleId)
                    put("original_sale_sync_uid", originalSaleSyncUid)
                    put("created_by", "android")
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                }
                // insertOrThrow makes a failed header insert skip setTransactionSuccessful, so the
                // whole return rolls back.
                val returnId = db.insertOrThrow("sales_returns", null, returnValues)
                db.insert("sales_return_items", null, ContentValues().apply {
                    // The divisor is at least 1, so fractional quantities give price = total. For
                    // example, qty 0.5 with refund 20 gives price 20, while qty 4 with refund 100
                    // gives 25.
                    put("sync_uid", core.newUid()); put("return_id", returnId); put("return_sync_uid", syncUid); put("product_id", product.id); put("product_sync_uid", product.syncUid); put("product_name", product.name); put("quantity", qty); put("price", refundAmount / qty.coerceAtLeast(1.0)); put("total", refundAmount); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                // Returned quantity goes back into stock.
                db.execSQL("UPDATE products SET quantity = quantity + ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(qty, now, product.id))
                // Only refunds whose type contains the cash word also record a withdrawal from the
                // safe.
                if (refundType.contains("نقد")) {
                    db.insert("safe_transactions", null, ContentValues().apply { put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "مرتجع مبيعات"); put("amount", refundAmount); put("notes", "مرتجع: ${product.name}"); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // This is reached only when the transaction body did not throw.
        changed()
    }

    /**
     * Soft-deleted rows are excluded, and the newest come first.
     */
    fun getDailyClosings(): List<DailyClosingItem> {
        val out = mutableListOf<DailyClosingItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, closing_date, safe_amount, cash_amount, machine_amount, total_actual, total_expected, diff_amount, notes FROM daily_closing WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) out += DailyClosingItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getString(9) ?: "")
            }
        }
        return out
    }

    fun saveDailyClosing(safeAmt: Double, cashAmt: Double, machineAmt: Double, expectedAmt: Double, notes: String) {
        // The difference is actual minus expected. For example, 300 + 700 + 200 = 1200 against
        // 1250 expected stores -50.
        val now = core.nowIso(); val actual = safeAmt + cashAmt + machineAmt
        core.openHelper().use { helper ->
            helper.writableDatabase.insert("daily_closing", null, ContentValues().apply { put("sync_uid", core.newUid()); put("closing_date", core.todayStr()); put("safe_amount", safeAmt); put("cash_amount", cashAmt); put("machine_amount", machineAmt); put("total_actual", actual); put("total_expected", expectedAmt); put("diff_amount", actual - expectedAmt); put("notes", notes); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
        }
        changed()
    }

    fun getShifts(): List<ShiftItem> {
        val out = mutableListOf<ShiftItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, start_cash, start_time, is_open, end_cash, end_time, total_sales, cash_sales, visa_sales, vodafone_sales, credit_sales, difference FROM shifts WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) out += ShiftItem(c.getLong(0), c.getString(1) ?: "", c.getDouble(2), c.getString(3) ?: "", c.getInt(4) == 1, c.getDouble(5), c.getString(6) ?: "", c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getDouble(11), c.getDouble(12))
            }
        }
        return out
    }

    fun openShift(startCash: Double) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            helper.writableDatabase.insert("shifts", null, ContentValues().apply { put("sync_uid", core.newUid()); put("start_cash", startCash); put("start_time", now); put("is_open", 1); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
        }
        changed()
    }

    fun closeShift(shift: ShiftItem, endCash: Double, totalSales: Double) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            var cash = 0.0
            var visa = 0.0
            var vodafone = 0.0
            var credit = 0.0
            // sale_date is compared as text against the shift start, so both must share a format
            // that sorts by time. A blank start falls back to today's date string.
            db.rawQuery("SELECT payment_method, COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND sale_date >= ? GROUP BY payment_method", arrayOf(shift.startTime.ifBlank { core.todayStr() })).use { c ->
                while (c.moveToNext()) {
                    val method = (c.getString(0) ?: "").trim(); val sum = c.getDouble(1)
                    // Branch order matters: wallet names are matched before card and deferred
                    // names. Any method that matches none, including blank, is counted as cash.
                    when {
                        method.contains("فودافون") || method.contains("إنستا") || method.contains("محفظ") -> vodafone += sum
                        method.contains("فيزا") -> visa += sum
                        method.contains("آجل") -> credit += sum
                        else -> cash += sum // نقدي/كاش يدخل في عهدة الصراف
                    }
                }
            }
            // The grouped sales total wins. The caller's totalSales is used only when no sales
            // since the shift start sum above zero.
            val computedTotal = (cash + visa + vodafone + credit).takeIf { it > 0.0 } ?: totalSales
            db.update("shifts", ContentValues().apply {
                // Only cash-drawer sales count toward the difference. For example, start 500, cash
                // sales 1200 and end 1650 give a difference of 1650 - 1700 = -50.
                put("is_open", 0); put("end_cash", endCash); put("end_time", now); put("total_sales", computedTotal); put("cash_sales", cash); put("visa_sales", visa); put("vodafone_sales", vodafone); put("credit_sales", credit); put("difference", endCash - (shift.startCash + cash)); put("updated_at", now); put("dirty", 1)
            }, "id=?", arrayOf(shift.id.toString()))
        }
        changed()
    }

    fun getEmployees(): List<EmployeeItem> {
        val out = mutableListOf<EmployeeItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, emp_name, username, phone, role, salary, comm_rate, work_start_time, department, COALESCE(cashier_permissions,''), COALESCE(maintenance_permissions,''), is_active FROM employees WHERE deleted=0 ORDER BY emp_name", null).use { c ->
                while (c.moveToNext()) out += EmployeeItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getString(4) ?: "", c.getString(5) ?: "", c.getDouble(6), c.getDouble(7), c.getString(8) ?: "09:00", c.getString(9) ?: "", c.getString(10) ?: "", c.getString(11) ?: "", c.getInt(12) == 1)
            }
        }
        return out
    }

    fun saveEmployee(e: EmployeeItem) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val values = ContentValues().apply { put("sync_uid", e.syncUid.ifBlank { core.newUid() }); put("emp_name", e.empName); put("username", e.username); put("phone", e.phone); put("role", e.role); put("salary", e.salary); put("comm_rate", e.commRate); put("work_start_time", e.workStartTime.ifBlank { "09:00" }); put("department", e.department); put("cashier_permissions", e.cashierPermissions); put("maintenance_permissions", e.maintenancePermissions); put("is_active", if (e.isActive) 1 else 0); put("deleted", 0); put("updated_at", now); put("dirty", 1) }
            // A positive id updates the existing row, otherwise a new row is inserted. Updating
            // also sets deleted back to 0, and an existing sync_uid is kept.
            if (e.id > 0) helper.writableDatabase.update("employees", values, "id=?", arrayOf(e.id.toString())) else helper.writableDatabase.insert("employees", null, values)
        }
        changed()
    }

}
