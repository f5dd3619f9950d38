package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.sync.SyncCoordinator

/**
 * مستودع عمليات الأعمال الموسّعة — يعيد استخدام StoreRepository كنواة
 * ويضيف العمليات الخاصة بكل تبويب هنا.
 */
class StoreErpRepository(context: Context) {

    private val core = StoreRepository(context)
    /**
     * Kept for scheduling sync from changed().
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
     * Called after the database helper is closed, once per write, to flag the change and queue a
     * debounced sync.
     */
    private fun changed() {
        SyncCoordinator.notifyLocalDataChanged()
        SyncCoordinator.scheduleDebouncedSync(context)
    }

    // ─────────────────────────── الصيانة ───────────────────────────
    fun getMaintenance(kind: String = "mobile"): List<MaintenanceItem> {
        val list = mutableListOf<MaintenanceItem>()
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            // Each branch maps columns by position, so the SELECT order and the getX indexes must
            // change together. For example, laptop reads the technician from 10 and the dates from
            // 8 and 9.
            when (kind) {
                "laptop" -> db.rawQuery("SELECT id, sync_uid, customer_name, phone_number, device_model, fault, status, cost, entry_date, delivered_date, technician_name FROM laptop_maintenance WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                    while (c.moveToNext()) {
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
        return list
    }

    fun saveMaintenance(item: MaintenanceItem) {
        val now = core.nowIso()
        // An existing sync_uid is kept, so an edit keeps its sync identity. Only new rows get a
        // fresh one.
        val uid = item.syncUid.ifBlank { core.newUid() }
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            when (item.kind) {
                "laptop" -> {
                    val values = ContentValues().apply {
                        put("sync_uid", uid); put("customer_name", item.customerName); put("phone_number", item.phone); put("device_model", item.deviceModel); put("fault", item.fault); put("status", item.status)
                        put("cost", item.cost); put("entry_date", item.receivedDate.ifBlank { now }); put("technician_name", item.technicianName)
                        // Every save clears deleted, which restores a soft-deleted row. It also
                        // sets dirty so the row is picked up for sync.
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    // An id above zero means an update. An update with an id that matches no row
                    // writes nothing and inserts nothing.
                    if (item.id > 0) db.update("laptop_maintenance", values, "id=?", arrayOf(item.id.toString())) else db.insert("laptop_maintenance", null, values)
                }
                "software" -> {
                    val values = ContentValues().apply {
                        put("sync_uid", uid); put("customer_name", item.customerName); put("device_model", item.deviceModel); put("software_type", item.fault)
                        // A blank status defaults to "مكتمل" for software records only. A blank
                        // received date falls back to now in all three tables.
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
                        put("checklist_text", item.checklistText); put("warranty_days", item.warrantyDays); put("spare_parts_notes", item.sparePartsNotes)
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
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
        if (qty <= 0) return Result.failure(IllegalArgumentException("الكمية غير صالحة"))
        // The stock check uses the quantity on the passed item, not the stored row. The UPDATE
        // below still clamps at zero with MAX, so stock never goes negative.
        if (product.quantity < qty) return Result.failure(IllegalStateException("الرصيد غير كافٍ بالمخزن (${product.quantity})"))
        val now = core.nowIso()
        // This is the buy price times the quantity, e.g. 150 × 2 = 300, which is added to the
        // ticket's parts_cost.
        val partCost = product.buyPrice * qty
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The stock deduction and the ticket update commit together. If anything throws before
            // setTransactionSuccessful, endTransaction rolls both back.
            db.beginTransaction()
            try {
                db.execSQL(
                    "UPDATE products SET quantity = MAX(0, quantity - ?), updated_at = ?, dirty = 1 WHERE id = ?",
                    arrayOf(qty, now, product.id)
                )
                // A missing ticket yields 0 and an empty string. The update at the end then
                // matches no row, but the stock is still deducted.
                val (oldCost, oldNotes) = db.rawQuery(
                    "SELECT COALESCE(parts_cost,0), COALESCE(spare_parts_notes,'') FROM maintenance WHERE id=?",
                    arrayOf(ticketId.toString())
                ).use { c -> if (c.moveToFirst()) c.getDouble(0) to (c.getString(1) ?: "") else 0.0 to "" }
                val newNotes = buildString {
                    // The separator is added only when earlier notes exist, so the first part has
                    // no leading bullet.
                    if (oldNotes.isNotBlank()) append(oldNotes).append(" • ")
                    // The quantity is truncated in the notes, so 1.5 shows as ×1. The activity log
                    // below records the full value.
                    append(product.name).append(" ×").append(qty.toInt())
                }
                val values = ContentValues().apply {
                    put("parts_cost", oldCost + partCost)
                    put("spare_parts_notes", newNotes)
                    put("updated_at", now); put("dirty", 1)
                }
                db.update("maintenance", values, "id=?", arrayOf(ticketId.toString()))
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // Logging and sync run only after a successful commit, because an exception propagates out
        // of the finally block first.
        core.logActivity("صرف قطعة غيار صيانة", "تذكرة #$ticketId — ${product.name} ×$qty")
        changed()
        return Result.success("تم صرف ${product.name} وخصمها من المخزن (+${partCost} ج.م)")
    }

    fun updateMaintenanceStatus(id: Long, kind: String, newStatus: String) {
        val now = core.nowIso()
        // Any kind other than laptop or software writes to the mobile table, matching the read and
        // save paths.
        val table = when (kind) { "laptop" -> "laptop_maintenance"; "software" -> "software_records"; else -> "maintenance" }
        core.openHelper().use { helper ->
            val values = ContentValues().apply {
                put("status", newStatus); put("updated_at", now); put("dirty", 1)
                // Only non-software tickets get a delivered date, and only for this exact status
                // text.
                if (newStatus == "تم التسليم للعميل" && kind != "software") put("delivered_date", now)
            }
            helper.writableDatabase.update(table, values, "id=?", arrayOf(id.toString()))
        }
        changed()
    }

}
