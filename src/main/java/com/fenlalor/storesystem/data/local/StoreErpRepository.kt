/*
 * Reads and writes the store's business records in the local SQLite database: repair tickets,
 * customers, debts, instalment plans, suppliers and purchases, used devices, serial numbers,
 * returns, daily closings, shifts, staff, accessories, designers, promo codes, stock audits,
 * settings and a JSON backup. Every method gets the database helper from a StoreRepository core
 * and closes it before returning. Reads map cursor columns by position into model objects and skip
 * rows flagged deleted=0 is false. Writes stamp sync_uid, updated_at, dirty=1 and deleted=0, then
 * call changed() to start a sync. Money movements add 'إيداع' or 'سحب' rows to safe_transactions,
 * and the financial breakdown sums those rows into the safe balance.
 */
package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fenlalor.storesystem.data.model.AttendanceItem
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.data.model.DailyClosingItem
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.EmployeeAdvanceItem
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.FinancialBreakdown
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.PayrollItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.ProductSerialItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.data.model.PurchaseCartLine
import com.fenlalor.storesystem.data.model.PurchaseItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SalesReturnItem
import com.fenlalor.storesystem.data.model.ShiftItem
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem
import com.fenlalor.storesystem.data.model.SupplierItem
import com.fenlalor.storesystem.data.model.SupplierPaymentItem
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * مستودع عمليات الأعمال الموسّعة — يعيد استخدام StoreRepository كنواة
 * ويضيف العمليات الخاصة بكل تبويب هنا.
 */
class StoreErpRepository(context: Context) {

    /**
     * All shared services used here come from this one StoreRepository instance, built on the same
     * context: the database helper, timestamps from nowIso(), new sync ids from newUid(), today's
     * date string, the activity log and saveProduct.
     */
    private val core = StoreRepository(context)
    /**
     * The context is kept for changed(), which passes it to the sync scheduler, and for
     * settleDebt, which reads the saved session's username from it.
     */
    private val context = context

    // جداول تدخل في النسخة الاحتياطية الكاملة.
    private val backupTables = listOf(
        "products", "computer_accessories", "customers", "suppliers", "wallet_lines", "sales",
        "sale_details", "vodafone", "services", "maintenance", "laptop_maintenance", "software_records",
        "safe_transactions", "expenses", "debts", "debt_payments", "installments", "installment_payments",
        "purchases", "purchase_items", "supplier_payments", "used_devices", "product_serials",
        "sales_returns", "sales_return_items", "employees", "attendance", "payroll_vouchers",
        "employee_advances", "promo_codes", "designers", "audits", "audit_items", "daily_closing",
        "shifts", "branches", "branch_stock", "stock_transfers", "delivery_orders", "product_bundles",
        "rma_claims", "treasuries", "treasury_transfers", "damaged_stock", "price_history",
        "commission_payouts", "store_settings"
    )

    /**
     * Write methods call this once, after their helper block has closed, so any transaction has
     * already ended before sync is notified. The change notice goes out before the debounced sync
     * is scheduled. Read methods never call it.
     */
    private fun changed() {
        SyncCoordinator.notifyLocalDataChanged()
        SyncCoordinator.scheduleDebouncedSync(context)
    }

    // ─────────────────────────── الصيانة ───────────────────────────
    fun getMaintenance(kind: String = "mobile"): List<MaintenanceItem> {
        // kind picks the table. "laptop" reads laptop_maintenance, "software" reads
        // software_records, and any other value, including the default "mobile", reads
        // maintenance. Each query has its own column order, and the cursor indexes in each branch
        // follow that order only.
        val list = mutableListOf<MaintenanceItem>()
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            when (kind) {
                "laptop" -> db.rawQuery("SELECT id, sync_uid, customer_name, phone_number, device_model, fault, status, cost, entry_date, delivered_date, technician_name FROM laptop_maintenance WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                    while (c.moveToNext()) {
                        // The indexes here are not in constructor order. phone comes from
                        // phone_number (3), receivedDate from entry_date (8), deliveredDate from
                        // index 9 and technicianName from index 10. Fields this table lacks, such
                        // as imei or priority, keep the MaintenanceItem defaults.
                        list.add(MaintenanceItem(
                            id = c.getLong(0), syncUid = c.getString(1) ?: "", customerName = c.getString(2) ?: "",
                            phone = c.getString(3) ?: "", deviceModel = c.getString(4) ?: "", fault = c.getString(5) ?: "",
                            status = c.getString(6) ?: "", cost = c.getDouble(7),
                            technicianName = c.getString(10) ?: "", receivedDate = c.getString(8) ?: "",
                            deliveredDate = c.getString(9) ?: "", kind = "laptop"
                        ))
                    }
                }
                "software" -> db.rawQuery("SELECT id, sync_uid, customer_name, device_model, software_type, cost, status, operation_date FROM software_records WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                    while (c.moveToNext()) {
                        // The software table has no fault column, so software_type is carried in
                        // the fault field and operation_date in receivedDate. saveMaintenance
                        // writes them back the same way, so the two methods must change together.
                        list.add(MaintenanceItem(
                            id = c.getLong(0), syncUid = c.getString(1) ?: "", customerName = c.getString(2) ?: "",
                            deviceModel = c.getString(3) ?: "", fault = c.getString(4) ?: "", cost = c.getDouble(5),
                            status = c.getString(6) ?: "", receivedDate = c.getString(7) ?: "", kind = "software"
                        ))
                    }
                }
                else -> db.rawQuery(
                    "SELECT id, sync_uid, customer_name, phone, device_model, fault, cost, status, received_date, delivered_date, imei, technician_name, technician_phone, priority, parts_cost, tech_commission, checklist_text, COALESCE(warranty_days,0), COALESCE(spare_parts_notes,'') FROM maintenance WHERE deleted=0 ORDER BY id DESC",
                    null
                ).use { c ->
                    while (c.moveToNext()) {
                        // priority falls back to "عادي" when NULL. warranty_days and
                        // spare_parts_notes are wrapped in COALESCE in the SQL, so indexes 17 and
                        // 18 never see NULL. receivedDate and deliveredDate come from indexes 8
                        // and 9, out of constructor order.
                        list.add(MaintenanceItem(
                            id = c.getLong(0), syncUid = c.getString(1) ?: "", customerName = c.getString(2) ?: "",
                            phone = c.getString(3) ?: "", deviceModel = c.getString(4) ?: "", fault = c.getString(5) ?: "",
                            cost = c.getDouble(6), status = c.getString(7) ?: "",
                            imei = c.getString(10) ?: "", technicianName = c.getString(11) ?: "",
                            technicianPhone = c.getString(12) ?: "",
                            priority = c.getString(13) ?: "عادي",
                            partsCost = c.getDouble(14),
                            techCommission = c.getDouble(15),
                            checklistText = c.getString(16) ?: "",
                            warrantyDays = c.getInt(17),
                            sparePartsNotes = c.getString(18) ?: "",
                            receivedDate = c.getString(8) ?: "",
                            deliveredDate = c.getString(9) ?: "", kind = "mobile"
                        ))
                    }
                }
            }
        }
        // All three branches order by id DESC, so the list is newest first.
        return list
    }

    /**
     * Upserts by id: a positive id updates that row and anything else inserts. The branch is
     * chosen by item.kind, the same rule getMaintenance uses, so an item must keep the kind of the
     * table its id came from. Otherwise the update hits a different table's row.
     */
    fun saveMaintenance(item: MaintenanceItem) {
        val now = core.nowIso()
        // An existing sync_uid is kept so the record's sync identity stays the same across edits.
        // A blank one gets a fresh id once, on first save.
        val uid = item.syncUid.ifBlank { core.newUid() }
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            when (item.kind) {
                "laptop" -> {
                    val values = ContentValues().apply {
                        put("sync_uid", uid); put("customer_name", item.customerName); put("phone_number", item.phone); put("device_model", item.deviceModel); put("fault", item.fault); put("status", item.status)
                        // A blank receivedDate is stamped with the current time, so a new ticket
                        // always has an entry date.
                        put("cost", item.cost); put("entry_date", item.receivedDate.ifBlank { now }); put("technician_name", item.technicianName)
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    // The update's affected-row count and the insert's new id are both discarded,
                    // and the method returns Unit either way.
                    if (item.id > 0) db.update("laptop_maintenance", values, "id=?", arrayOf(item.id.toString())) else db.insert("laptop_maintenance", null, values)
                }
                "software" -> {
                    val values = ContentValues().apply {
                        put("sync_uid", uid); put("customer_name", item.customerName); put("device_model", item.deviceModel); put("software_type", item.fault)
                        // Blank status defaults to "مكتمل" for software jobs. Only these columns
                        // exist for this kind, so phone, technician and delivery fields on the
                        // item are not stored.
                        put("cost", item.cost); put("status", item.status.ifBlank { "مكتمل" }); put("operation_date", item.receivedDate.ifBlank { now })
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    if (item.id > 0) db.update("software_records", values, "id=?", arrayOf(item.id.toString())) else db.insert("software_records", null, values)
                }
                else -> {
                    val values = ContentValues().apply {
                        put("sync_uid", uid); put("customer_name", item.customerName); put("phone", item.phone); put("device_model", item.deviceModel); put("fault", item.fault)
                        put("cost", item.cost); put("status", item.status); put("received_date", item.receivedDate.ifBlank { now })
                        put("imei", item.imei); put("technician_name", item.technicianName); put("technician_phone", item.technicianPhone)
                        put("priority", item.priority); put("parts_cost", item.partsCost); put("tech_commission", item.techCommission)
                        // Every mobile-only field is written on each save, so the caller must pass
                        // the full current item. A partial copy would overwrite parts_cost and
                        // spare_parts_notes that consumeSparePartForMaintenance built up.
                        put("checklist_text", item.checklistText); put("warranty_days", item.warrantyDays); put("spare_parts_notes", item.sparePartsNotes)
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    // Same upsert rule with the branches reversed: zero or negative ids insert.
                    if (item.id <= 0) db.insert("maintenance", null, values) else db.update("maintenance", values, "id=?", arrayOf(item.id.toString()))
                }
            }
        }
        changed()
    }

    /**
     * صرف قطعة غيار من المخزون على تذكرة صيانة:
     *  1) يخصم الكمية من quantity في products (مع منع الرصيد السالب).
     *  2) يضيف تكلفتها الأصلية (سعر الشراء) إلى تكلفة القطع parts_cost.
     *  3) يضيف سطراً إلى spare_parts_notes.
     */
    fun consumeSparePartForMaintenance(
        ticketId: Long,
        product: ProductItem,
        qty: Double
    ): Result<String> {
        // Both checks run before any database access and use the passed ProductItem as it stands,
        // not a fresh read. For example, quantity 2 with qty 3 fails, and the message shows 2.
        if (qty <= 0) return Result.failure(IllegalArgumentException("الكمية غير صالحة"))
        if (product.quantity < qty) return Result.failure(IllegalStateException("الرصيد غير كافٍ بالمخزن (${product.quantity})"))
        val now = core.nowIso()
        // The part is charged at buying price: buyPrice 150 × qty 2 = 300 is added to the ticket's
        // parts_cost.
        val partCost = product.buyPrice * qty
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The stock decrement and the ticket update commit together. If either throws,
            // endTransaction runs without setTransactionSuccessful and both are rolled back.
            db.beginTransaction()
            try {
                // MAX(0, …) keeps stored stock from going negative even if the row changed after
                // the in-memory check above.
                db.execSQL(
                    "UPDATE products SET quantity = MAX(0, quantity - ?), updated_at = ?, dirty = 1 WHERE id = ?",
                    arrayOf(qty, now, product.id)
                )
                // Reads the running totals inside the same transaction. A missing ticket yields
                // 0.0 and an empty string, and the update below then matches no row.
                val (oldCost, oldNotes) = db.rawQuery(
                    "SELECT COALESCE(parts_cost,0), COALESCE(spare_parts_notes,'') FROM maintenance WHERE id=?",
                    arrayOf(ticketId.toString())
                ).use { c -> if (c.moveToFirst()) c.getDouble(0) to (c.getString(1) ?: "") else 0.0 to "" }
                // Parts accumulate as one text line separated by " • ", for example "Screen ×1 •
                // Battery ×2". qty.toInt() truncates, so 1.5 is written as ×1.
                val newNotes = buildString {
                    if (oldNotes.isNotBlank()) append(oldNotes).append(" • ")
                    append(product.name).append(" ×").append(qty.toInt())
                }
                val values = ContentValues().apply {
                    // The new total adds to the old one, so 100 already on the ticket plus 300
                    // stores 400.
                    put("parts_cost", oldCost + partCost)
                    put("spare_parts_notes", newNotes)
                    put("updated_at", now); put("dirty", 1)
                }
                db.update("maintenance", values, "id=?", arrayOf(ticketId.toString()))
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // The log entry and the sync trigger happen only after the helper is closed. An exception
        // in the transaction propagates out of the method rather than producing a failure Result.
        core.logActivity("صرف قطعة غيار صيانة", "تذكرة #$ticketId — ${product.name} ×$qty")
        changed()
        return Result.success("تم صرف ${product.name} وخصمها من المخزن (+${partCost} ج.م)")
    }

    fun updateMaintenanceStatus(id: Long, kind: String, newStatus: String) {
        val now = core.nowIso()
        // Uses the same kind-to-table mapping as getMaintenance and saveMaintenance. Unknown kinds
        // update the mobile maintenance table.
        val table = when (kind) { "laptop" -> "laptop_maintenance"; "software" -> "software_records"; else -> "maintenance" }
        core.openHelper().use { helper ->
            val values = ContentValues().apply {
                put("status", newStatus); put("updated_at", now); put("dirty", 1)
                // delivered_date is stamped only when the new status exactly equals the
                // delivered-to-customer text. Software jobs are excluded because their table is
                // never given a delivered_date anywhere in this class.
                if (newStatus == "تم التسليم للعميل" && kind != "software") put("delivered_date", now)
            }
            // The id is not checked against the table, and an unmatched id changes nothing without
            // raising an error.
            helper.writableDatabase.update(table, values, "id=?", arrayOf(id.toString()))
        }
        changed()
    }


    /**
     * Each method opens and closes its own helper from core, so no connection is held between calls.
     */
    // ==================== العملاء ====================

    fun getCustomers(q: String = ""): List<CustomerItem> {
        // The same pattern is bound to both name and phone, so the search is a substring match on
        // either field. An empty q gives "%%", which matches every row with a non-NULL name or
        // phone. Any % or _ typed by the user works as a wildcard.
        val result = ArrayList<CustomerItem>()
        core.openHelper().use { helper ->
            val s = "%$q%"
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, name, phone, address, national_id, balance, COALESCE(credit_limit,0), points, notes, is_active FROM customers WHERE deleted=0 AND (name LIKE ? OR phone LIKE ?) ORDER BY name", arrayOf(s, s)).use {
                while (it.moveToNext()) {
                    // The positional arguments must follow CustomerItem's parameter order.
                    // credit_limit is COALESCEd to 0 in SQL, is_active maps only 1 to true, and
                    // name is passed without orEmpty.
                    result.add(
                        CustomerItem(
                            it.getLong(0),
                            it.getString(1).orEmpty(),
                            it.getString(2),
                            it.getString(3).orEmpty(),
                            it.getString(4).orEmpty(),
                            it.getString(5).orEmpty(),
                            it.getDouble(6),
                            it.getDouble(7),
                            it.getInt(8),
                            it.getString(9).orEmpty(),
                            it.getInt(10) == 1,
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * Upserts by id. balance and points are written straight from the passed item, so the stored
     * values become whatever the caller's copy holds.
     */
    fun saveCustomer(c: CustomerItem) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val v = ContentValues().apply {
                put("sync_uid", c.syncUid.ifBlank { core.newUid() })
                put("name", c.name)
                put("phone", c.phone)
                put("address", c.address)
                put("national_id", c.nationalId)
                put("balance", c.balance)
                put("credit_limit", c.creditLimit)
                put("points", c.points)
                put("notes", c.notes)
                put("is_active", if (c.isActive) 1 else 0)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (c.id > 0) helper.writableDatabase.update("customers", v, "id=?", arrayOf(c.id.toString())) else helper.writableDatabase.insert("customers", null, v)
        }; changed()
    }

    /**
     * The helper opened here stays open while getDebts and getInstallments each open and close
     * their own. Only the sales are read through this helper.
     */
    fun getCustomerStatement(customer: CustomerItem): CustomerStatementData {
        return core.openHelper().use { helper ->
            val sales = ArrayList<SaleItem>()
            // Only the customer's latest 100 non-deleted sales are returned, matched by
            // customer_id and newest first.
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, sale_date, total, discount, product_name, buy_cost, quantity, payment_method, cash_received, cash_change, promo_code, points_used, points_earned, split_details, notes, created_by FROM sales WHERE deleted=0 AND customer_id=? ORDER BY id DESC LIMIT 100", arrayOf(customer.id.toString())).use {
                while (it.moveToNext()) sales.add(SaleItem(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getDouble(3), it.getDouble(4), it.getString(5).orEmpty(), it.getDouble(6), it.getDouble(7), it.getString(8).orEmpty(), it.getDouble(9), it.getDouble(10), it.getString(11).orEmpty(), it.getInt(12), it.getInt(13), it.getString(14).orEmpty(), it.getString(15).orEmpty(), it.getString(16).orEmpty()))
            }
            // Debts have only a customer_name column, so they are matched by a case-insensitive
            // name comparison. Another customer with the same name would appear here as well.
            val debts = getDebts().filter { it.customerName.equals(customer.name, ignoreCase = true) }
            // Instalment plans match on either the customer's id or, case-insensitively, the name
            // resolved by the join in getInstallments.
            val installments = getInstallments().filter { it.customerId == customer.id || it.customerName.equals(customer.name, ignoreCase = true) }
            CustomerStatementData(customer, sales, debts, installments)
        }
    }

    // ==================== الديون ====================

    fun getDebts(): List<DebtItem> {
        // Returns every non-deleted debt, newest first. The remaining balance is amount minus paid
        // and is computed by the callers.
        val list = ArrayList<DebtItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, customer_name, amount, paid, debt_date, notes FROM debts WHERE deleted=0 ORDER BY id DESC", null).use {
                while (it.moveToNext()) list.add(DebtItem(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getDouble(3), it.getDouble(4), it.getString(5).orEmpty(), it.getString(6).orEmpty()))
            }
        }; return list
    }

    /**
     * A new debt always starts fully unpaid and dated now. No safe transaction is written, because
     * no cash moves when credit is given.
     */
    fun addDebt(customerName: String, amount: Double, notes: String) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            val v = ContentValues().apply {
                put("sync_uid", core.newUid())
                put("customer_name", customerName)
                put("amount", amount)
                put("paid", 0.0)
                put("debt_date", now)
                put("notes", notes)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            db.insert("debts", null, v)
        }
        changed()
    }

    fun settleDebt(debt: DebtItem, payAmount: Double) {
        val now = core.nowIso()
        // paid is capped at the debt amount. For example, amount 1000, already paid 800 and a
        // payment of 300 store paid = 1000.
        val newPaid = (debt.paid + payAmount).coerceAtMost(debt.amount)
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // Three writes share one transaction: the debt's paid column, the payment history row
            // and the safe deposit. All of them commit or none do.
            db.beginTransaction()
            try {
                db.execSQL("UPDATE debts SET paid=?, updated_at=?, dirty=1 WHERE id=?", arrayOf(newPaid, now, debt.id))
                val payment = ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("debt_id", debt.id)
                    // Both the local debt id and the debt's sync_uid are stored, so the payment
                    // can be linked to its debt on another device whose local ids differ.
                    put("debt_sync_uid", debt.syncUid)
                    put("amount", payAmount)
                    put("pay_date", now)
                    put("notes", "سداد جزء/كامل")
                    // The payment history row records the logged-in username, or "android" when
                    // the session has none. The safe row below always uses "android".
                    put("created_by", SyncCoordinator.loadSavedSession(context).username.ifBlank { "android" })
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                }
                db.insert("debt_payments", null, payment)
                val safe = ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("trans_date", now)
                    // Collections are recorded as 'إيداع' deposits, so they raise the safe balance
                    // that getFinancialBreakdown computes.
                    put("trans_type", "إيداع")
                    put("category", "تحصيل ديون")
                    put("amount", payAmount)
                    put("notes", "تحصيل من ${debt.customerName}")
                    put("created_by", "android")
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                }
                db.insert("safe_transactions", null, safe)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        changed()
    }

    /**
     * Lists the payment history of one debt by its local id, newest first.
     */
    fun getDebtPayments(debtId: Long): List<DebtPaymentItem> {
        val result = ArrayList<DebtPaymentItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, debt_id, debt_sync_uid, amount, pay_date, notes FROM debt_payments WHERE deleted=0 AND debt_id=? ORDER BY id DESC", arrayOf(debtId.toString())).use {
                while (it.moveToNext()) result.add(DebtPaymentItem(it.getLong(0), it.getString(1).orEmpty(), it.getLong(2), it.getString(3).orEmpty(), it.getDouble(4), it.getString(5).orEmpty(), it.getString(6).orEmpty()))
            }
        }
        return result
    }

    // ==================== الأقساط ====================

    fun getInstallments(): List<InstallmentItem> {
        val list = ArrayList<InstallmentItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT i.id, i.sync_uid, i.customer_id, i.customer_sync_uid, COALESCE(c.name,'عميل'), i.total, i.down_payment, i.num_installments, i.monthly_amount, COALESCE((SELECT SUM(paid_amount) FROM installment_payments WHERE inst_id=i.id AND deleted=0),0), i.start_date, i.status, i.guarantor_name, i.guarantor_phone, i.guarantor_nid, i.notes FROM installments i LEFT JOIN customers c ON c.id=i.customer_id WHERE i.deleted=0 ORDER BY i.id DESC", null).use {
                while (it.moveToNext()) list.add(InstallmentItem(it.getLong(0), it.getString(1).orEmpty(), it.getLong(2), it.getString(3).orEmpty(), it.getString(4), it.getDouble(5), it.getDouble(6), it.getInt(7), it.getDouble(8), it.getDouble(9), it.getString(10).orEmpty(), it.getString(11).orEmpty(), it.getString(12).orEmpty(), it.getString(13).orEmpty(), it.getString(14).orEmpty(), it.getString(15).orEmpty()))
            }
        }; return list
    }



    // ============ التقسيط ============
    fun getInstallmentPayments(instId: Long): List<InstallmentPaymentItem> = core.openHelper().use { h ->
        val list = mutableListOf<InstallmentPaymentItem>()
        // Rows are ordered by due_date as text. This sorts chronologically because
        // createInstallmentPlan writes yyyy-MM-dd.
        h.readableDatabase.rawQuery(
            "SELECT id, sync_uid, inst_id, inst_sync_uid, due_date, amount, paid_amount, paid_date, status, notes FROM installment_payments WHERE deleted=0 AND inst_id=? ORDER BY due_date",
            arrayOf(instId.toString())
        ).use { c -> while (c.moveToNext()) list.add(InstallmentPaymentItem(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5), c.getDouble(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getString(9) ?: "")) }
        list
    }

    fun createInstallmentPlan(customer: CustomerItem, total: Double, down: Double, months: Int, gName: String, gPhone: String, gNid: String = "") {
        val now = core.nowIso()
        // Example: total 12000 with down 2000 over 10 months finances 10000 at 1000 a month. A
        // down payment above the total finances 0. Zero or negative months divide by 1, and the
        // loop below then creates no payment rows.
        val financed = (total - down).coerceAtLeast(0.0)
        val monthly = financed / months.coerceAtLeast(1)
        // One calendar is taken for the whole plan, and each due date is a clone moved i months
        // ahead, so the first instalment is due today. Calendar clamps the day, so Jan 31 plus one
        // month falls on the last day of February.
        val cal = Calendar.getInstance()
        val instUid = core.newUid()
        core.openHelper().use { h ->
            val db = h.writableDatabase
            db.beginTransaction()
            try {
                val cv = ContentValues().apply {
                    put("sync_uid", instUid); put("customer_id", customer.id); put("customer_sync_uid", customer.syncUid)
                    put("total", total); put("down_payment", down); put("num_installments", months)
                    put("monthly_amount", monthly); put("start_date", core.todayStr()); put("status", "نشط")
                    put("guarantor_name", gName); put("guarantor_phone", gPhone); put("guarantor_nid", gNid)
                    put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                }
                // insertOrThrow makes a failed header insert throw and roll back the transaction.
                // The returned row id becomes inst_id for every payment row.
                val instId = db.insertOrThrow("installments", null, cv)
                for (i in 0 until months) {
                    val due = (cal.clone() as Calendar).apply { add(Calendar.MONTH, i) }
                    // Locale.US keeps ASCII digits whatever the device locale, so the date strings
                    // compare and sort correctly.
                    val due_s = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(due.time)
                    db.insertOrThrow("installment_payments", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("inst_id", instId); put("inst_sync_uid", instUid)
                        put("due_date", due_s); put("amount", monthly); put("paid_amount", 0.0)
                        put("status", "مستحق"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                }
                // Only a positive down payment is recorded, as a 'إيداع' deposit into the safe.
                // The monthly instalments enter the safe only when collected.
                if (down > 0) db.insert("safe_transactions", null, ContentValues().apply {
                    put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "إيداع")
                    put("category", "مقدم تقسيط"); put("amount", down); put("notes", "مقدم قسط ${customer.name}")
                    put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    fun collectInstallmentPayment(pay: InstallmentPaymentItem) {
        val now = core.nowIso()
        core.openHelper().use { h ->
            val db = h.writableDatabase
            db.beginTransaction()
            try {
                // The row is marked fully paid in SQL (paid_amount = amount), whatever was already
                // paid on it.
                db.execSQL("UPDATE installment_payments SET paid_amount = amount, paid_date = ?, status = 'مسدد', updated_at = ?, dirty = 1 WHERE id = ?",
                    arrayOf<Any?>(now, now, pay.id))
                db.insert("safe_transactions", null, ContentValues().apply {
                    put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "إيداع")
                    // The deposit is only the part still unpaid according to the passed object.
                    // For example, amount 1000 with paidAmount 400 deposits 600.
                    put("category", "تحصيل أقساط"); put("amount", pay.amount - pay.paidAmount)
                    put("notes", "تحصيل قسط #${pay.id}"); put("created_by", "android")
                    put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                // لو لم يتبق أقساط مستحقة -> إغلاق الخطة
                db.rawQuery("SELECT COALESCE(SUM(amount - paid_amount),0) FROM installment_payments WHERE inst_id=? AND deleted=0", arrayOf(pay.instId.toString()))
                    .use { c -> if (c.moveToFirst() && c.getDouble(0) <= 0.01)
                        // The sum covers every non-deleted payment of the plan, including the row
                        // just updated, because the query runs in the same transaction. The 0.01
                        // tolerance absorbs rounding left by the division when the plan was
                        // created.
                        db.execSQL("UPDATE installments SET status='مغلق', updated_at=?, dirty=1 WHERE id=?", arrayOf<Any?>(now, pay.instId)) }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    // ============ الموردون ============
    fun getSuppliers(): List<SupplierItem> = core.openHelper().use { h ->
        val list = mutableListOf<SupplierItem>()
        // Lists non-deleted suppliers in alphabetical order. balance is what this class adds on
        // unpaid purchases and subtracts on payments.
        h.readableDatabase.rawQuery("SELECT id, sync_uid, name, phone, address, balance FROM suppliers WHERE deleted=0 ORDER BY name", null)
            .use { c -> while (c.moveToNext()) list.add(SupplierItem(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5))) }
        list
    }

    fun saveSupplier(s: SupplierItem) {
        val now = core.nowIso()
        core.openHelper().use { h ->
            val cv = ContentValues().apply {
                put("sync_uid", s.syncUid.ifBlank { core.newUid() }); put("name", s.name); put("phone", s.phone)
                put("address", s.address); put("balance", s.balance); put("deleted", 0); put("updated_at", now); put("dirty", 1)
            }
            // Upserts by id, and balance is written from the item as given.
            if (s.id > 0) h.writableDatabase.update("suppliers", cv, "id=?", arrayOf(s.id.toString())) else h.writableDatabase.insert("suppliers", null, cv)
        }
        changed()
    }

    fun getSupplierPayments(): List<SupplierPaymentItem> = core.openHelper().use { h ->
        val list = mutableListOf<SupplierPaymentItem>()
        // Only the latest 200 payments are returned. The supplier name comes from a join, with
        // 'مورد' as a fallback.
        h.readableDatabase.rawQuery(
            "SELECT sp.id, sp.sync_uid, sp.supplier_id, sp.supplier_sync_uid, COALESCE(s.name,'مورد'), sp.amount, sp.pay_date, sp.notes " +
            "FROM supplier_payments sp LEFT JOIN suppliers s ON s.id=sp.supplier_id WHERE sp.deleted=0 ORDER BY sp.id DESC LIMIT 200", null
        ).use { c -> while (c.moveToNext()) list.add(SupplierPaymentItem(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getString(3) ?: "", c.getString(4), c.getDouble(5), c.getString(6) ?: "", c.getString(7) ?: "")) }
        list
    }



    fun recordSupplierPayment(supplier: SupplierItem, amount: Double, notes: String, deductSafe: Boolean) {
        // A zero or negative amount returns before anything is written, and changed() is not
        // called.
        if (amount <= 0) return
        val now = core.nowIso()
        core.openHelper().use { helper ->
            helper.writableDatabase.run {
                beginTransaction()
                try {
                    insertOrThrow(
                        "supplier_payments", null, ContentValues().apply {
                            put("sync_uid", core.newUid()); put("supplier_id", supplier.id); put("supplier_sync_uid", supplier.syncUid)
                            put("amount", amount); put("pay_date", now); put("notes", notes); put("created_by", "android")
                            put("deleted", 0); put("updated_at", now); put("dirty", 1)
                        },
                    )
                    // The balance is floored at 0 in SQL, so a balance of 500 with a payment of
                    // 700 stores 0. The payment row still records 700.
                    execSQL("UPDATE suppliers SET balance = MAX(0, balance - ?), updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(amount, now, supplier.id))
                    // The safe is touched only when the caller asks. Otherwise the payment is
                    // assumed to be made from money outside the safe and only the ledger and
                    // balance change.
                    if (deductSafe) {
                        insert("safe_transactions", null, ContentValues().apply {
                            put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "سداد موردين")
                            put("amount", amount); put("notes", "دفعة للمورد ${supplier.name}: $notes"); put("created_by", "android")
                            put("deleted", 0); put("updated_at", now); put("dirty", 1)
                        })
                    }
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }
        changed()
    }

    fun getPurchases(): List<PurchaseItem> = core.openHelper().use { helper ->
        val result = mutableListOf<PurchaseItem>()
        helper.readableDatabase.rawQuery(
            "SELECT p.id, p.sync_uid, p.supplier_id, p.supplier_sync_uid, COALESCE(s.name,'مورد'), p.purchase_date, p.total, p.paid, p.notes, p.status FROM purchases p LEFT JOIN suppliers s ON s.id=p.supplier_id WHERE p.deleted=0 ORDER BY p.id DESC", null,
        ).use { cursor -> while (cursor.moveToNext()) result += PurchaseItem(cursor.getLong(0), cursor.getString(1) ?: "", cursor.getLong(2), cursor.getString(3) ?: "", cursor.getString(4), cursor.getString(5) ?: "", cursor.getDouble(6), cursor.getDouble(7), cursor.getString(8).orEmpty(), cursor.getString(9).orEmpty()) }
        result
    }

    fun addPurchase(supplier: SupplierItem, product: ProductItem, qty: Double, buyPrice: Double, paid: Double, notes: String) {
        // The total is qty × buyPrice, for example 10 × 50 = 500.
        val now = core.nowIso(); val total = qty * buyPrice; val purchaseUid = core.newUid()
        core.openHelper().use { helper ->
            helper.writableDatabase.run {
                beginTransaction()
                try {
                    val purchaseId = insertOrThrow("purchases", null, ContentValues().apply {
                        put("sync_uid", purchaseUid); put("supplier_id", supplier.id); put("supplier_sync_uid", supplier.syncUid); put("purchase_date", now)
                        put("total", total); put("paid", paid); put("notes", notes); put("status", "مكتمل"); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    insertOrThrow("purchase_items", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("purchase_id", purchaseId); put("purchase_sync_uid", purchaseUid); put("product_id", product.id)
                        put("product_sync_uid", product.syncUid); put("product_name", product.name); put("quantity", qty); put("buy_price", buyPrice); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    // Stock is increased and buy_price is replaced by the latest purchase price,
                    // not averaged with the old cost.
                    execSQL("UPDATE products SET quantity = quantity + ?, buy_price = ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(qty, buyPrice, now, product.id))
                    if (paid > 0) insert("safe_transactions", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "مشتريات"); put("amount", paid)
                        put("notes", "شراء من ${supplier.name}"); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    // Continuing the example, paying 200 of 500 adds 300 to the supplier's
                    // balance. Paying the full total or more leaves the balance unchanged.
                    val debt = total - paid
                    if (debt > 0) execSQL("UPDATE suppliers SET balance = balance + ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(debt, now, supplier.id))
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }
        changed()
    }

    /**
     * اعتماد فاتورة شراء للمورد مع أصناف متعددة في عملية آمنة واحدة.
     * يزيد أرصدة الأصناف بأسعار الشراء الجديدة، ويضيف فاتورة شراء واحدة وحركة صندوق إذا وجد
     * مدفوع، ويحدّث رصيد المورد بالمتبقي.
     */
    fun addMultiItemPurchase(
        supplier: SupplierItem,
        lines: List<com.fenlalor.storesystem.data.model.PurchaseCartLine>,
        paid: Double,
        notes: String,
    ): Result<Long> {
        // An empty cart fails before any database work.
        if (lines.isEmpty()) return Result.failure(IllegalArgumentException("أضف صنفاً واحداً على الأقل"))
        val now = core.nowIso()
        val purchaseUid = core.newUid()
        // The header total is the sum of each line's lineTotal property.
        val grandTotal = lines.sumOf { it.lineTotal }
        // The run block evaluates to pid from inside the try, so the new purchase id leaves the
        // transaction and is returned in the Result.
        val purchaseId = core.openHelper().use { helper ->
            helper.writableDatabase.run {
                beginTransaction()
                try {
                    val pid = insertOrThrow("purchases", null, ContentValues().apply {
                        put("sync_uid", purchaseUid)
                        put("supplier_id", supplier.id); put("supplier_sync_uid", supplier.syncUid)
                        put("purchase_date", now); put("total", grandTotal); put("paid", paid)
                        // Blank notes are replaced with a default that includes the number of
                        // lines.
                        put("notes", notes.ifBlank { "فاتورة شراء متعددة (${lines.size} صنف)" })
                        put("status", "مكتمل"); put("created_by", "android")
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    lines.forEach { line ->
                        insert("purchase_items", null, ContentValues().apply {
                            put("sync_uid", core.newUid()); put("purchase_id", pid); put("purchase_sync_uid", purchaseUid)
                            put("product_id", line.product.id); put("product_sync_uid", line.product.syncUid)
                            put("product_name", line.product.name)
                            put("quantity", line.quantity); put("buy_price", line.buyPrice)
                            put("deleted", 0); put("updated_at", now); put("dirty", 1)
                        })
                        // Each line adjusts its product separately. If the same product appears
                        // twice, both quantities are added and the later line's buy price is the
                        // one kept.
                        execSQL(
                            "UPDATE products SET quantity = quantity + ?, buy_price = ?, updated_at = ?, dirty = 1 WHERE id = ?",
                            arrayOf(line.quantity, line.buyPrice, now, line.product.id),
                        )
                    }
                    if (paid > 0) insert("safe_transactions", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "مشتريات")
                        put("amount", paid); put("notes", "فاتورة شراء #$pid من ${supplier.name}")
                        put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    // Overpayment is clamped to 0, so it never lowers the supplier's balance.
                    val debt = (grandTotal - paid).coerceAtLeast(0.0)
                    if (debt > 0) execSQL(
                        "UPDATE suppliers SET balance = balance + ?, updated_at = ?, dirty = 1 WHERE id = ?",
                        arrayOf(debt, now, supplier.id),
                    )
                    setTransactionSuccessful()
                    pid
                } finally { endTransaction() }
            }
        }
        // The log entry and the success Result happen only after commit. An exception inside the
        // transaction propagates out of the method instead of becoming a failure Result.
        core.logActivity("فاتورة شراء #$purchaseId", "${supplier.name} — ${lines.size} صنف • إجمالي $grandTotal ج.م")
        changed()
        return Result.success(purchaseId)
    }


    fun getUsedDevices(): List<UsedDeviceItem> = core.openHelper().use { helper ->
        val out = mutableListOf<UsedDeviceItem>()
        // Lists every non-deleted used-device purchase, newest first, whatever its status.
        helper.readableDatabase.rawQuery("SELECT id, sync_uid, buy_date, seller_name, seller_phone, national_id, device_model, imei, device_condition, details, buy_price, sell_price, pay_mode, status, notes FROM used_devices WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) out.add(UsedDeviceItem(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getString(7).orEmpty(), c.getString(8).orEmpty(), c.getString(9).orEmpty(), c.getDouble(10), c.getDouble(11), c.getString(12).orEmpty(), c.getString(13).orEmpty(), c.getString(14).orEmpty()))
        }
        out
    }

    // Stocks the device as a product, records the purchase and, when paid from the safe, a withdrawal.
    fun addUsedDevice(u: UsedDeviceItem) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            helper.writableDatabase.apply {
                beginTransaction()
                try {
                    // The product row is inserted first so that its row id and sync_uid can be
                    // stored on the used_devices record, linking the purchase to the stock item.
                    val prodUid = core.newUid()
                    val cv = ContentValues().apply {
                        // The device becomes a single-unit product. Its IMEI serves as both
                        // barcode and imei, and the model name is marked as used.
                        put("sync_uid", prodUid); put("name", u.deviceModel + " (مستعمل)"); put("barcode", u.imei); put("imei", u.imei)
                        put("buy_price", u.buyPrice); put("sell_price", u.sellPrice); put("quantity", 1.0); put("min_stock", 0.0)
                        put("category", "أجهزة مستعملة")
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    val prodId = insertOrThrow("products", null, cv)
                    val dv = ContentValues().apply {
                        put("sync_uid", core.newUid()); put("buy_date", now)
                        put("seller_name", u.sellerName); put("seller_phone", u.sellerPhone); put("national_id", u.nationalId)
                        put("device_model", u.deviceModel); put("imei", u.imei); put("device_condition", u.condition)
                        put("details", u.details); put("buy_price", u.buyPrice); put("sell_price", u.sellPrice)
                        put("pay_mode", u.payMode); put("product_id", prodId); put("product_sync_uid", prodUid)
                        put("status", "متاح"); put("notes", u.notes); put("created_by", "android")
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    insertOrThrow("used_devices", null, dv)
                    // Cash leaves the safe only for a positive price and only when payMode
                    // contains the safe keyword. Any other mode records the purchase without a
                    // safe movement.
                    if (u.buyPrice > 0 && u.payMode.contains("الخزنة")) {
                        val st = ContentValues().apply {
                            put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "شراء مستعمل")
                            put("amount", u.buyPrice); put("notes", u.deviceModel + " من " + u.sellerName)
                            put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                        }
                        insert("safe_transactions", null, st)
                    }
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }
        changed()
    }

    fun markUsedDeviceSold(u: UsedDeviceItem) {
        // Only the used_devices status changes here. The linked product's stock quantity is not
        // touched by this method.
        val now = core.nowIso(); core.openHelper().use { helper -> helper.writableDatabase.apply {
            update("used_devices", ContentValues().apply { put("status", "مباع"); put("updated_at", now); put("dirty", 1) }, "id=?", arrayOf(u.id.toString()))
        }}; changed()
    }

    fun getAvailableSerialsForProduct(productId: Long): List<ProductSerialItem> = core.openHelper().use { helper ->
        val out = mutableListOf<ProductSerialItem>()
        // Only serials of the given product whose status is exactly 'متاح' are returned, for
        // choosing one at sale time.
        helper.readableDatabase.rawQuery("SELECT s.id, s.sync_uid, s.product_id, s.product_sync_uid, COALESCE(p.name,'صنف'), s.serial_number, s.status, s.warranty_months, s.warranty_end, s.notes FROM product_serials s LEFT JOIN products p ON p.id=s.product_id WHERE s.deleted=0 AND s.product_id=? AND s.status='متاح' ORDER BY s.id DESC", arrayOf(productId.toString())).use { c ->
            while (c.moveToNext()) out.add(ProductSerialItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getInt(7), c.getString(8).orEmpty(), c.getString(9).orEmpty()))
        }
        out
    }

    fun getSerials(q: String = ""): List<ProductSerialItem> = core.openHelper().use { helper ->
        val out = mutableListOf<ProductSerialItem>(); val query = "%$q%"
        // Searches serial numbers or product names by substring and returns at most the 200 newest
        // matches. An empty q lists them all.
        helper.readableDatabase.rawQuery("SELECT s.id, s.sync_uid, s.product_id, s.product_sync_uid, COALESCE(p.name,'صنف'), s.serial_number, s.status, s.warranty_months, s.warranty_end, s.notes FROM product_serials s LEFT JOIN products p ON p.id=s.product_id WHERE s.deleted=0 AND (s.serial_number LIKE ? OR COALESCE(p.name,'') LIKE ?) ORDER BY s.id DESC LIMIT 200", arrayOf(query, query)).use { c ->
            while (c.moveToNext()) out.add(ProductSerialItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getInt(7), c.getString(8).orEmpty(), c.getString(9).orEmpty()))
        }
        out
    }

    fun addSerial(product: ProductItem, serial: String, months: Int) {
        val now = core.nowIso(); core.openHelper().use { helper -> helper.writableDatabase.apply {
            // The serial is trimmed and starts as available. warranty_end is left unset here, and
            // only the month count is stored.
            insert("product_serials", null, ContentValues().apply { put("sync_uid", core.newUid()); put("product_id", product.id); put("product_sync_uid", product.syncUid); put("serial_number", serial.trim()); put("status", "متاح"); put("warranty_months", months); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
        }}; changed()
    }

    fun getSalesReturns(): List<SalesReturnItem> = core.openHelper().use { helper ->
        val out = mutableListOf<SalesReturnItem>()
        // Lists every non-deleted return, newest first.
        helper.readableDatabase.rawQuery("SELECT id, sync_uid, return_date, customer_name, refund_type, total, notes, original_sale_id FROM sales_returns WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while(c.moveToNext()) out.add(SalesReturnItem(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getDouble(5), c.getString(6).orEmpty(), c.getLong(7)))
        }
        out
    }



    fun addSalesReturn(product: ProductItem, qty: Double, refundAmount: Double, customerName: String, notes: String, refundType: String, originalSaleId: Long, originalSaleSyncUid: String) {
        val now = core.nowIso()
        val syncUid = core.newUid()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val returnValues = ContentValues().apply {
                    put("sync_uid", syncUid)
                    put("return_date", now)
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
                val returnId = db.insertOrThrow("sales_returns", null, returnValues)
                db.insert("sales_return_items", null, ContentValues().apply {
                    // The unit price is the refund divided by qty, with the divisor floored at 1.
                    // For example, 300 over qty 2 gives 150, and 300 over qty 0.5 also gives 300.
                    put("sync_uid", core.newUid()); put("return_id", returnId); put("return_sync_uid", syncUid); put("product_id", product.id); put("product_sync_uid", product.syncUid); put("product_name", product.name); put("quantity", qty); put("price", refundAmount / qty.coerceAtLeast(1.0)); put("total", refundAmount); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                // The returned quantity goes back into stock in the same transaction as the return
                // records.
                db.execSQL("UPDATE products SET quantity = quantity + ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(qty, now, product.id))
                // The safe is debited only when refundType contains the cash keyword. Other refund
                // types leave the safe untouched.
                if (refundType.contains("نقد")) {
                    db.insert("safe_transactions", null, ContentValues().apply { put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "مرتجع مبيعات"); put("amount", refundAmount); put("notes", "مرتجع: ${product.name}"); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    fun getDailyClosings(): List<DailyClosingItem> {
        val out = mutableListOf<DailyClosingItem>()
        // Lists every non-deleted daily closing, newest first.
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, closing_date, safe_amount, cash_amount, machine_amount, total_actual, total_expected, diff_amount, notes FROM daily_closing WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) out += DailyClosingItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getString(9) ?: "")
            }
        }
        return out
    }

    fun saveDailyClosing(safeAmt: Double, cashAmt: Double, machineAmt: Double, expectedAmt: Double, notes: String) {
        // Example: safe 1000 + cash 500 + machine 200 gives an actual of 1700. Against an expected
        // 1800, diff_amount is -100, a shortfall.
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
        // start_time is stored as the current timestamp, and closeShift later uses it as the lower
        // bound for the sales it counts.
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
            // Sales are selected by comparing sale_date as text against the shift's start_time. A
            // blank start falls back to today's date string. Every sale from that point onward is
            // counted, not only those up to closing.
            db.rawQuery("SELECT payment_method, COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND sale_date >= ? GROUP BY payment_method", arrayOf(shift.startTime.ifBlank { core.todayStr() })).use { c ->
                while (c.moveToNext()) {
                    val method = (c.getString(0) ?: "").trim(); val sum = c.getDouble(1)
                    // Order matters: wallet keywords are checked first, then card, then credit,
                    // and anything else counts as cash. A method naming both a wallet and a card
                    // is therefore counted as wallet.
                    when {
                        method.contains("فودافون") || method.contains("إنستا") || method.contains("محفظ") -> vodafone += sum
                        method.contains("فيزا") -> visa += sum
                        method.contains("آجل") -> credit += sum
                        else -> cash += sum // نقدي/كاش يدخل في عهدة الصراف
                    }
                }
            }
            // The caller's totalSales is used only when the grouped sums add up to zero.
            val computedTotal = (cash + visa + vodafone + credit).takeIf { it > 0.0 } ?: totalSales
            db.update("shifts", ContentValues().apply {
                // Only cash sales are expected in the drawer. For example, start 500 plus cash
                // 2000 against endCash 2450 stores a difference of -50.
                put("is_open", 0); put("end_cash", endCash); put("end_time", now); put("total_sales", computedTotal); put("cash_sales", cash); put("visa_sales", visa); put("vodafone_sales", vodafone); put("credit_sales", credit); put("difference", endCash - (shift.startCash + cash)); put("updated_at", now); put("dirty", 1)
            }, "id=?", arrayOf(shift.id.toString()))
        }
        changed()
    }

    fun getEmployees(): List<EmployeeItem> {
        val out = mutableListOf<EmployeeItem>()
        // Rows are read ordered by emp_name. A NULL work start time becomes "09:00" and the
        // permission columns become empty strings.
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
            if (e.id > 0) helper.writableDatabase.update("employees", values, "id=?", arrayOf(e.id.toString())) else helper.writableDatabase.insert("employees", null, values)
        }
        changed()
    }



    fun recordAttendance(emp: EmployeeItem, isCheckOut: Boolean) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // Check-in inserts a new attendance row, and check-out closes the newest open one.
            if (!isCheckOut) {
                var lateMins = 0
                try {
                    // Takes characters 11–15 of the timestamp as HH:mm. A shorter or non-numeric
                    // string throws and is caught below, leaving lateMins at 0.
                    val timeStr = now.substring(11, 16)
                    val timeParts = timeStr.split(":")
                    val nowTotal = timeParts[0].toInt() * 60 + timeParts[1].toInt()
                    
                    val startTimeStr = emp.workStartTime.ifBlank { "09:00" }
                    val startParts = startTimeStr.split(":")
                    val startTotal = startParts[0].toInt() * 60 + startParts[1].toInt()
                    
                    // A 15-minute grace applies, but once it is exceeded the whole delay counts.
                    // Arriving at 09:15 for a 09:00 start gives 0, and 09:20 gives 20, not 5.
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
                // Only the employee's newest row without an out_time is closed. If there is none,
                // the subquery is NULL and nothing changes.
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
        // Only the latest 100 records are returned. The employee name comes from a join, with
        // 'موظف' as a fallback.
        db.rawQuery("SELECT a.id, a.sync_uid, a.emp_id, a.emp_sync_uid, COALESCE(e.emp_name,'موظف'), a.in_time, a.out_time, a.notes, a.is_late, a.late_minutes, a.location FROM attendance a LEFT JOIN employees e ON e.id=a.emp_id WHERE a.deleted=0 ORDER BY a.id DESC LIMIT 100", null).use { c ->
            while (c.moveToNext()) list += AttendanceItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getString(7).orEmpty(), c.getInt(8)==1, c.getInt(9), c.getString(10).orEmpty())
        }
        list
    }

    fun getPayrolls(): List<PayrollItem> = core.openHelper().use { helper ->
        val db = helper.readableDatabase
        val list = mutableListOf<PayrollItem>()
        // emp_name is read from the voucher itself, as stored at issue time.
        db.rawQuery("SELECT id, sync_uid, emp_id, emp_sync_uid, emp_name, pay_month, basic_salary, deductions, bonus, net_pay, pay_date, notes FROM payroll_vouchers WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) list += PayrollItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getString(5).orEmpty(), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getString(10).orEmpty(), c.getString(11).orEmpty())
        }
        list
    }

    fun getEmployeeAdvances(): List<EmployeeAdvanceItem> = core.openHelper().use { helper ->
        val db = helper.readableDatabase
        val list = mutableListOf<EmployeeAdvanceItem>()
        // Returns at most 200 records, newest first. A NULL adv_type is read as "سلفة".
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
        // Non-positive amounts are ignored without writing anything or calling changed().
        if (amount <= 0.0) return
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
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
                // Only these two types take cash from the safe. Any other type, for example a
                // deduction, is recorded without moving money.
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
            db.beginTransaction()
            try {
                // سحب المديونيات المعلقة (سلف وخصومات) عند صرف الراتب إذا تم الاختيار
                val pendingAdvances = if (settleAdvances) db.rawQuery(
                    "SELECT COALESCE(SUM(amount),0) FROM employee_advances WHERE deleted=0 AND emp_id=? AND is_settled=0 AND adv_type IN ('سلفة','خصم')",
                    arrayOf(emp.id.toString())
                ).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 } else 0.0
                // Example: salary 5000 + bonus 500 − manual deductions 200 − pending 1000 gives
                // net 4300. Deductions above salary plus bonus give a net of 0.
                val totalDeductions = deductions + pendingAdvances
                val net = (emp.salary + bonus - totalDeductions).coerceAtLeast(0.0)

                // The voucher's row id is kept so that the settled advances can point back to this
                // payroll.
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
                    // settled_voucher_id ties each settled record to this voucher's local id.
                    db.execSQL(
                        "UPDATE employee_advances SET is_settled=1, settled_voucher_id=?, updated_at=?, dirty=1 WHERE deleted=0 AND emp_id=? AND is_settled=0",
                        arrayOf<Any>(payrollId, now, emp.id)
                    )
                }

                // A zero net pay writes no safe row.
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


    fun getAccessories(q: String = ""): List<ComputerAccessoryItem> {
        // The same substring pattern is matched against name or category. An empty q lists every
        // accessory.
        val like = "%$q%"
        return core.openHelper().use { helper ->
            val out = mutableListOf<ComputerAccessoryItem>()
            val db = helper.readableDatabase
            db.rawQuery("SELECT id, sync_uid, accessory_name, category, buy_price, sell_price, quantity FROM computer_accessories WHERE deleted=0 AND (accessory_name LIKE ? OR category LIKE ?) ORDER BY accessory_name", arrayOf(like, like)).use { c -> while (c.moveToNext()) out += ComputerAccessoryItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getDouble(4), c.getDouble(5), c.getDouble(6)) }
            out
        }
    }

    fun saveAccessory(item: ComputerAccessoryItem) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", item.syncUid.ifBlank { core.newUid() })
                // Name and category are trimmed before storing, so searches and ordering are not
                // thrown off by stray spaces.
                put("accessory_name", item.accessoryName.trim())
                put("category", item.category.trim())
                put("buy_price", item.buyPrice)
                put("sell_price", item.sellPrice)
                put("quantity", item.quantity)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (item.id > 0) helper.writableDatabase.update("computer_accessories", cv, "id=?", arrayOf(item.id.toString())) else helper.writableDatabase.insert("computer_accessories", null, cv)
        }
        changed()
    }

    fun transferAccessoryToMainProducts(acc: ComputerAccessoryItem) {
        // Only the name, quantity, prices and category are copied into a new ProductItem, and the
        // rest keep their defaults. The accessory row stays as it is, and this method calls no
        // changed() itself.
        core.saveProduct(ProductItem(name = acc.accessoryName, quantity = acc.quantity, buyPrice = acc.buyPrice, sellPrice = acc.sellPrice, category = acc.category.ifBlank { "إكسسوار كمبيوتر" }))
    }

    fun getDesigners(q: String = ""): List<DesignerItem> {
        val like="%$q%"
        return core.openHelper().use { helper ->
            val out=mutableListOf<DesignerItem>()
            val db=helper.readableDatabase
            // The search matches name or specialty by substring, and rows are ordered by name.
            db.rawQuery("SELECT id, sync_uid, designer_name, specialty, phone, email FROM designers WHERE deleted=0 AND (designer_name LIKE ? OR specialty LIKE ?) ORDER BY designer_name", arrayOf(like,like)).use{c->while(c.moveToNext())out+=DesignerItem(c.getLong(0),c.getString(1)?:"",c.getString(2)?:"",c.getString(3)?:"",c.getString(4)?:"",c.getString(5)?:"")}
            out
        }
    }

    /**
     * Upserts by id, trimming every text field before storing.
     */
    fun saveDesigner(d:DesignerItem){ val now=core.nowIso(); core.openHelper().use{helper->val cv=ContentValues().apply{put("sync_uid",d.syncUid.ifBlank{core.newUid()});put("designer_name",d.designerName.trim());put("specialty",d.specialty.trim());put("phone",d.phone.trim());put("email",d.email.trim());put("deleted",0);put("updated_at",now);put("dirty",1)};if(d.id>0)helper.writableDatabase.update("designers",cv,"id=?",arrayOf(d.id.toString()))else helper.writableDatabase.insert("designers",null,cv)};changed() }

    // ── Promo Codes ───────────────────────────────────────────────────────────

    fun getPromoCodes(): List<PromoCodeItem> = core.openHelper().use { helper ->
        val out = mutableListOf<PromoCodeItem>()
        val db = helper.readableDatabase
        // A NULL disc_type is read as "نسبة". is_active maps only 1 to true.
        db.rawQuery("SELECT id, sync_uid, code, disc_type, disc_value, min_total, is_active, uses FROM promo_codes WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) out += PromoCodeItem(c.getLong(0), c.getString(1)?:"", c.getString(2)?:"", c.getString(3)?:"نسبة", c.getDouble(4), c.getDouble(5), c.getInt(6)==1, c.getInt(7))
        }
        out
    }

    fun savePromoCode(p: PromoCodeItem) {
        val now = core.nowIso()
        // Codes are stored trimmed and upper-cased. Lookups elsewhere compare ignoring case, so
        // the stored case does not matter for matching.
        core.openHelper().use { helper -> val cv = ContentValues().apply { put("sync_uid",p.syncUid.ifBlank{core.newUid()});put("code",p.code.trim().uppercase());put("disc_type",p.discType);put("disc_value",p.discValue);put("min_total",p.minTotal);put("is_active",if(p.isActive)1 else 0);put("uses",p.uses);put("deleted",0);put("updated_at",now);put("dirty",1) }; if(p.id>0) helper.writableDatabase.update("promo_codes",cv,"id=?",arrayOf(p.id.toString())) else helper.writableDatabase.insert("promo_codes",null,cv) }
        changed()
    }

    /**
     * Saves a copy with isActive flipped through the normal upsert, so every other column is
     * rewritten from the passed item too.
     */
    fun togglePromoCode(p: PromoCodeItem) = savePromoCode(p.copy(isActive = !p.isActive))

    fun validatePromoCode(code: String, subtotal: Double): PromoCodeItem? {
        val trimmed = code.trim(); if (trimmed.isBlank()) return null
        // Loads all codes and returns the first active one matching the code, ignoring case, whose
        // minimum is met. With min_total 500, a subtotal of 499.99 returns null. The uses counter
        // is not changed here.
        return getPromoCodes().firstOrNull { it.isActive && it.code.equals(trimmed, ignoreCase = true) && subtotal >= it.minTotal }
    }

    // ── Stock Audit ───────────────────────────────────────────────────────────

    fun getStockAudits(): List<StockAuditItem> = core.openHelper().use { helper ->
        val out = mutableListOf<StockAuditItem>()
        val db = helper.readableDatabase
        // Returns the 50 newest audits. The line count is a correlated subquery over non-deleted
        // audit_items.
        db.rawQuery("SELECT a.id, a.sync_uid, a.audit_date, a.finalized, a.notes, a.created_by, (SELECT COUNT(*) FROM audit_items ai WHERE ai.audit_id=a.id AND ai.deleted=0) FROM audits a WHERE a.deleted=0 ORDER BY a.id DESC LIMIT 50", null).use { c ->
            while (c.moveToNext()) out += StockAuditItem(c.getLong(0), c.getString(1)?:"", c.getString(2)?:"", c.getInt(3)==1, c.getString(4)?:"", c.getString(5)?:"", c.getInt(6))
        }
        out
    }

    fun getAuditLines(auditId: Long): List<StockAuditLineItem> = core.openHelper().use { helper ->
        val out = mutableListOf<StockAuditLineItem>()
        val db = helper.readableDatabase
        // The product name comes from a join, with 'صنف' as a fallback. Lines are in insertion
        // order.
        db.rawQuery("SELECT ai.id, ai.sync_uid, ai.audit_id, ai.audit_sync_uid, ai.product_id, ai.product_sync_uid, COALESCE(p.name,'صنف'), ai.system_qty, ai.actual_qty FROM audit_items ai LEFT JOIN products p ON p.id=ai.product_id WHERE ai.deleted=0 AND ai.audit_id=? ORDER BY ai.id", arrayOf(auditId.toString())).use { c ->
            while (c.moveToNext()) out += StockAuditLineItem(c.getLong(0), c.getString(1)?:"", c.getLong(2), c.getString(3)?:"", c.getLong(4), c.getString(5)?:"", c.getString(6), c.getDouble(7), c.getDouble(8))
        }
        out
    }

    fun createAndApplyStockAudit(counts: Map<Long, Double>, products: List<ProductItem>, applyToStock: Boolean, notes: String) {
        val now = core.nowIso()
        val auditUid = core.newUid()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val auditCv = ContentValues().apply {
                    // finalized records whether the counts were written into stock, so a draft
                    // audit has 0.
                    put("sync_uid", auditUid); put("audit_date", now); put("finalized", if(applyToStock) 1 else 0)
                    put("notes", notes); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                }
                // The header uses insertOrThrow so that its id exists before any line row refers
                // to it.
                val auditId = db.insertOrThrow("audits", null, auditCv)
                products.forEach { p ->
                    // Uncounted products keep their system quantity
                    val actual = counts[p.id] ?: p.quantity
                    // Every product passed in gets a line, counted or not, with the quantity it
                    // had when the list was loaded as system_qty.
                    db.insert("audit_items", null, ContentValues().apply { put("sync_uid",core.newUid());put("audit_id",auditId);put("audit_sync_uid",auditUid);put("product_id",p.id);put("product_sync_uid",p.syncUid);put("system_qty",p.quantity);put("actual_qty",actual);put("deleted",0);put("updated_at",now);put("dirty",1) })
                    // Stock is overwritten only when applying and when the difference exceeds
                    // 0.0001, so floating noise does not mark unchanged products dirty.
                    if (applyToStock && kotlin.math.abs(actual-p.quantity) > 0.0001) db.execSQL("UPDATE products SET quantity = ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(actual, now, p.id))
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    // The financial breakdown, the store settings read/write, and the JSON backup export and import.
    // ── الملخص المالي الكامل (لجلب المال كامل) ─────────────────────────────────
    fun getFinancialBreakdown(rangeDays: Int = 30): FinancialBreakdown =
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            // Example: rangeDays 30 moves back 29 days, so today plus the previous 29 days are
            // included. Zero or negative uses 1970-01-01, meaning all time.
            val cutOff = if (rangeDays <= 0) "1970-01-01" else {
                val cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_YEAR, -(rangeDays - 1))
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
            }
            // Binds cutOff as the single argument unless hasCutOff is false. The return inside use
            // leaves sumWhere directly, and the cursor is still closed.
            fun sumWhere(sql: String, hasCutOff: Boolean = true): Double {
                val args = if (hasCutOff) arrayOf(cutOff) else null
                db.rawQuery(sql, args).use { return if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            }
            // substr(…,1,10) compares just the yyyy-MM-dd prefix, so time-stamped dates on the
            // cutoff day are included.
            val salesTotal = sumWhere("SELECT COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=?")
            var salesCost = sumWhere("SELECT COALESCE(SUM(d.buy_price*d.quantity),0) FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND substr(s.sale_date,1,10)>=?")
            // When sale_details give no cost but there are sales, the cost is taken from the
            // per-sale buy_cost × quantity columns instead.
            if (salesCost == 0.0 && salesTotal > 0.0)
                salesCost = sumWhere("SELECT COALESCE(SUM(buy_cost*quantity),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=?")
            val returnsValue = sumWhere("SELECT COALESCE(SUM(total),0) FROM sales_returns WHERE deleted=0 AND substr(return_date,1,10)>=?")
            val maintRevenue = sumWhere("SELECT COALESCE(SUM(cost),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=?") +
                sumWhere("SELECT COALESCE(SUM(cost),0) FROM laptop_maintenance WHERE deleted=0 AND substr(entry_date,1,10)>=?")
            // Repair cost counts only mobile tickets' parts plus technician commission. Laptop
            // repairs add revenue here but no cost.
            val maintCost = sumWhere("SELECT COALESCE(SUM(parts_cost + tech_commission),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=?")
            val sotRevenue = sumWhere("SELECT COALESCE(SUM(cost),0) FROM software_records WHERE deleted=0 AND substr(operation_date,1,10)>=?")
            val txCommission = sumWhere("SELECT COALESCE(SUM(commission),0) FROM vodafone WHERE deleted=0 AND substr(trans_date,1,10)>=?") +
                sumWhere("SELECT COALESCE(SUM(commission),0) FROM services WHERE deleted=0 AND substr(service_date,1,10)>=?")
            val expensesTotal = sumWhere("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE deleted=0 AND substr(expense_date,1,10)>=?")
            val salariesTotal = sumWhere("SELECT COALESCE(SUM(net_pay),0) FROM payroll_vouchers WHERE deleted=0 AND substr(pay_date,1,10)>=?")
            // Example: sales 10000 − cost 7000 − returns 500, plus repairs 2000 − 800, plus
            // software 300, plus commissions 200, minus expenses 1000 and salaries 1500, gives
            // 1700.
            val netProfit = (salesTotal - salesCost - returnsValue) + (maintRevenue - maintCost) + sotRevenue + txCommission - expensesTotal - salariesTotal
            // The safe balance is all-time: 'إيداع' rows add and every other trans_type subtracts.
            val safeBalance = sumWhere("SELECT COALESCE(SUM(CASE WHEN trans_type='إيداع' THEN amount ELSE -amount END),0) FROM safe_transactions WHERE deleted=0", hasCutOff = false)
            val inventoryCost = sumWhere("SELECT COALESCE(SUM(buy_price*quantity),0) FROM products WHERE deleted=0", hasCutOff = false)
            val inventorySell = sumWhere("SELECT COALESCE(SUM(sell_price*quantity),0) FROM products WHERE deleted=0", hasCutOff = false)
            // MAX here is SQLite's two-argument scalar form, so overpaid debts contribute 0
            // instead of reducing the total.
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
            // This lookup does not filter on deleted, so saving a soft-deleted key updates and
            // revives that row instead of adding a duplicate.
            val id = db.rawQuery("SELECT id FROM store_settings WHERE setting_key=? LIMIT 1", arrayOf(key)).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            val values = ContentValues().apply {
                // The sync_uid is built from the key, so the same setting gets the same uid on
                // every device.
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
            // Tables are exported in backupTables order. Each becomes a JSON array of its
            // non-deleted rows, keyed by table name.
            for (table in backupTables) {
                val arr = JSONArray()
                // A table that cannot be read is exported with whatever rows were collected
                try {
                    db.rawQuery("SELECT * FROM $table WHERE deleted=0", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val obj = JSONObject()
                            for (i in 0 until cursor.columnCount) {
                                // Every column is written as a string through getString, so
                                // numbers become text and NULLs become "".
                                obj.put(cursor.getColumnName(i), cursor.getString(i) ?: "")
                            }
                            arr.put(obj)
                        }
                    }
                } catch (e: Exception) {
                }
                // A table is always present in the output, even when it is empty or the query
                // failed.
                root.put(table, arr)
            }
            // toString(2) produces indented JSON.
            root.toString(2)
        }

    /**
     * runCatching turns a JSON parse error or any database exception into a failure Result. A
     * throw inside the transaction also rolls back every table imported so far.
     */
    fun importTenantBackupJson(jsonText: String): Result<Int> = runCatching {
        val root = JSONObject(jsonText)
        val now = core.nowIso()
        var inserted = 0
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                for (table in backupTables) {
                    // Tables missing from the backup are skipped, and their existing rows stay as
                    // they are.
                    val arr = root.optJSONArray(table) ?: continue
                    val cols = linkedSetOf<String>()
                    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                        while (cursor.moveToNext()) cols.add(cursor.getString(1))
                    }
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val values = ContentValues()
                        // id is kept so child rows still point at their parents. A row that
                        // conflicts on id or a unique key replaces the stored one.
                        obj.keys().forEach { key ->
                            if (cols.contains(key)) values.put(key, obj.optString(key, ""))
                        }
                        // An object with no matching columns is skipped rather than inserted as an
                        // empty row.
                        if (values.size() == 0) continue
                        // Rows are forced live and dirty so that sync uploads them. A blank
                        // sync_uid or updated_at is filled in.
                        if (cols.contains("sync_uid") && values.getAsString("sync_uid").isNullOrBlank()) values.put("sync_uid", core.newUid())
                        if (cols.contains("deleted")) values.put("deleted", 0)
                        if (cols.contains("dirty")) values.put("dirty", 1)
                        if (cols.contains("updated_at") && values.getAsString("updated_at").isNullOrBlank()) values.put("updated_at", now)
                        // CONFLICT_REPLACE deletes any row that clashes on id or a unique key and
                        // inserts this one. A positive return is the new rowid, and -1 means the
                        // row failed and is not counted.
                        val id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        if (id > 0) inserted++
                    }
                }
                // All tables import in one transaction, so either the whole backup lands or none
                // of it does.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Logged only after commit. inserted counts rows that were written, including replacements
        // of existing rows.
        core.logActivity("استعادة نسخة احتياطية JSON", "تم استعادة $inserted سجل")
        changed()
        inserted
    }

}
