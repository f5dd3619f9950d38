package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.fenlalor.storesystem.data.model.FinancialBreakdown
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of StoreErpRepository: it holds the financial breakdown,
// the store settings read/write, and the JSON backup export and import.
// Members used here but declared or initialised elsewhere in the class:
//   private fun changed()
//   private val backupTables: List<String>
class StoreErpRepository(
    private val core: StoreRepository,
) {
    // ── الملخص المالي الكامل (لجلب المال كامل) ─────────────────────────────────
    fun getFinancialBreakdown(rangeDays: Int = 30): FinancialBreakdown =
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            // With rangeDays 30 the cut-off is today minus 29 days, so the range counts today plus
            // the 29 days before it. Zero or less reads as all time, using a date earlier than any
            // stored record.
            val cutOff = if (rangeDays <= 0) "1970-01-01" else {
                val cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, -(rangeDays - 1))
                // Locale.US keeps the digits ASCII. The yyyy-MM-dd text compares as a string
                // against substr(date,1,10), and that order matches date order.
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
            }
            fun sumWhere(sql: String, hasCutOff: Boolean = true): Double {
                val args = if (hasCutOff) arrayOf(cutOff) else null
                db.rawQuery(sql, args).use { return if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            }
            val salesTotal = sumWhere("SELECT COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=?")
            var salesCost = sumWhere("SELECT COALESCE(SUM(d.buy_price*d.quantity),0) FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND substr(s.sale_date,1,10)>=?")
            // When detail rows give no cost but there were sales, the cost falls back to buy_cost
            // stored on the sale rows.
            if (salesCost == 0.0 && salesTotal > 0.0)
                salesCost = sumWhere("SELECT COALESCE(SUM(buy_cost*quantity),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=?")
            val returnsValue = sumWhere("SELECT COALESCE(SUM(total),0) FROM sales_returns WHERE deleted=0 AND substr(return_date,1,10)>=?")
            val maintRevenue = sumWhere("SELECT COALESCE(SUM(cost),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=?") +
                sumWhere("SELECT COALESCE(SUM(cost),0) FROM laptop_maintenance WHERE deleted=0 AND substr(entry_date,1,10)>=?")
            val maintCost = sumWhere("SELECT COALESCE(SUM(parts_cost + tech_commission),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=?")
            val sotRevenue = sumWhere("SELECT COALESCE(SUM(cost),0) FROM software_records WHERE deleted=0 AND substr(operation_date,1,10)>=?")
            val txCommission = sumWhere("SELECT COALESCE(SUM(commission),0) FROM vodafone WHERE deleted=0 AND substr(trans_date,1,10)>=?") +
                sumWhere("SELECT COALESCE(SUM(commission),0) FROM services WHERE deleted=0 AND substr(service_date,1,10)>=?")
            val expensesTotal = sumWhere("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE deleted=0 AND substr(expense_date,1,10)>=?")
            val salariesTotal = sumWhere("SELECT COALESCE(SUM(net_pay),0) FROM payroll_vouchers WHERE deleted=0 AND substr(pay_date,1,10)>=?")
            // netProfit equals sales minus cost and returns, plus maintenance margin, software
            // revenue and commissions, minus expenses and salaries. Laptop maintenance adds
            // revenue but no cost.
            val netProfit = (salesTotal - salesCost - returnsValue) + (maintRevenue - maintCost) + sotRevenue + txCommission - expensesTotal - salariesTotal
            // The safe balance covers all time. Only the deposit type adds; every other trans_type
            // subtracts.
            val safeBalance = sumWhere("SELECT COALESCE(SUM(CASE WHEN trans_type='إيداع' THEN amount ELSE -amount END),0) FROM safe_transactions WHERE deleted=0", hasCutOff = false)
            val inventoryCost = sumWhere("SELECT COALESCE(SUM(buy_price*quantity),0) FROM products WHERE deleted=0", hasCutOff = false)
            val inventorySell = sumWhere("SELECT COALESCE(SUM(sell_price*quantity),0) FROM products WHERE deleted=0", hasCutOff = false)
            // An overpaid debt counts as 0, so it cannot reduce what other debts still owe.
            val debtsOpen = sumWhere("SELECT COALESCE(SUM(MAX(0, amount - paid)),0) FROM debts WHERE deleted=0", hasCutOff = false)
            val suppliersBalance = sumWhere("SELECT COALESCE(SUM(balance),0) FROM suppliers WHERE deleted=0", hasCutOff = false)
            FinancialBreakdown(
                salesTotal, salesCost, returnsValue, maintRevenue, maintCost, sotRevenue, txCommission,
                expensesTotal, salariesTotal, netProfit, safeBalance, inventoryCost, inventorySell, debtsOpen, suppliersBalance
            )
        }

    // ── إعدادات المتجر ─────────────────────────────────────────────────────────
    fun getSetting(key: String, defaultVal: String = ""): String =
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery(
                "SELECT setting_value FROM store_settings WHERE deleted=0 AND setting_key=? LIMIT 1", arrayOf(key)
            ).use { if (it.moveToFirst()) it.getString(0) ?: defaultVal else defaultVal }
        }

    fun saveSetting(key: String, value: String) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The lookup ignores deleted, so a soft-deleted setting is revived instead of
            // duplicated.
            val id = db.rawQuery("SELECT id FROM store_settings WHERE setting_key=? LIMIT 1", arrayOf(key)).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            val values = ContentValues().apply {
                // sync_uid comes from the key, so one key always maps to one uid.
                put("sync_uid", "set_$key"); put("setting_key", key); put("setting_value", value)
                put("deleted", 0); put("updated_at", now); put("dirty", 1)
            }
            if (id > 0L) db.update("store_settings", values, "id=?", arrayOf(id.toString()))
            else db.insert("store_settings", null, values)
        }
        changed()
    }

    fun exportTenantBackupJson(): String =
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            val root = JSONObject()
            for (table in backupTables) {
                val arr = JSONArray()
                // A table that cannot be read is exported with whatever rows were collected
                try {
                    // Only live rows are exported. Every value becomes a string, and NULL becomes
                    // "", so nulls come back as empty text on import.
                    db.rawQuery("SELECT * FROM $table WHERE deleted=0", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val obj = JSONObject()
                            for (i in 0 until cursor.columnCount) {
                                obj.put(cursor.getColumnName(i), cursor.getString(i) ?: "")
                            }
                            arr.put(obj)
                        }
                    }
                } catch (e: Exception) {
                }
                // Each backup table gets a key, even when its array is empty.
                root.put(table, arr)
            }
            root.toString(2)
        }

    fun importTenantBackupJson(jsonText: String): Result<Int> = runCatching {
        val root = JSONObject(jsonText)
        val now = core.nowIso()
        var inserted = 0
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // All tables import in one transaction. Any exception rolls everything back and
            // runCatching returns it as a failure.
            db.beginTransaction()
            try {
                for (table in backupTables) {
                    val arr = root.optJSONArray(table) ?: continue
                    val cols = linkedSetOf<String>()
                    // Column 1 of table_info holds the column name. Keys that are not current
                    // columns are dropped, so an older or newer backup still imports.
                    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                        while (cursor.moveToNext()) cols.add(cursor.getString(1))
                    }
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val values = ContentValues()
                        // id is skipped so the table assigns it. A row that conflicts on a unique
                        // key replaces the stored one.
                        obj.keys().forEach { key ->
                            if (key != "id" && cols.contains(key)) values.put(key, obj.optString(key, ""))
                        }
                        if (values.size() == 0) continue
                        if (cols.contains("sync_uid") && values.getAsString("sync_uid").isNullOrBlank()) values.put("sync_uid", core.newUid())
                        // Restored rows are forced live and marked dirty for sync.
                        if (cols.contains("deleted")) values.put("deleted", 0)
                        if (cols.contains("dirty")) values.put("dirty", 1)
                        if (cols.contains("updated_at") && values.getAsString("updated_at").isNullOrBlank()) values.put("updated_at", now)
                        val id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        // insertWithOnConflict returns -1 on failure, so only stored rows are
                        // counted.
                        if (id > 0) inserted++
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Logging and notification run only after the commit succeeds.
        core.logActivity("استعادة نسخة احتياطية JSON", "تم استعادة $inserted سجل")
        changed()
        inserted
    }

}
