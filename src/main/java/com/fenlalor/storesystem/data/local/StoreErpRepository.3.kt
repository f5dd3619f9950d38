package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.InstallmentPaymentItem
import com.fenlalor.storesystem.data.model.SupplierItem
import com.fenlalor.storesystem.data.model.SupplierPaymentItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class StoreErpRepository(private val core: StoreRepository) {

    // ============ التقسيط ============
    fun getInstallmentPayments(instId: Long): List<InstallmentPaymentItem> = core.openHelper().use { h ->
        val list = mutableListOf<InstallmentPaymentItem>()
        h.readableDatabase.rawQuery(
            "SELECT id, sync_uid, inst_id, inst_sync_uid, due_date, amount, paid_amount, paid_date, status, notes FROM installment_payments WHERE deleted=0 AND inst_id=? ORDER BY due_date",
            arrayOf(instId.toString())
        ).use { c -> while (c.moveToNext()) list.add(InstallmentPaymentItem(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5), c.getDouble(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getString(9) ?: "")) }
        list
    }

    fun createInstallmentPlan(customer: CustomerItem, total: Double, down: Double, months: Int, gName: String, gPhone: String, gNid: String = "") {
        val now = core.nowIso()
        val financed = (total - down).coerceAtLeast(0.0)
        // Months is floored at 1 only to avoid dividing by zero, and a zero count still inserts no
        // payment rows. Example: total 1200, down 200, 10 months gives 100 per month. A down
        // payment above the total gives a monthly amount of 0.
        val monthly = financed / months.coerceAtLeast(1)
        val cal = Calendar.getInstance()
        // The uid is created before the transaction so every payment row can carry it as
        // inst_sync_uid.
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
                val instId = db.insertOrThrow("installments", null, cv)
                for (i in 0 until months) {
                    // Each due date is cloned from the same start, so the offsets do not add up.
                    // The first installment falls due today. Adding months to the 31st moves the
                    // date to the last day of a shorter month.
                    val due = (cal.clone() as Calendar).apply { add(Calendar.MONTH, i) }
                    // Locale.US keeps the digits ASCII, so "yyyy-MM-dd" text sorts by date in
                    // ORDER BY due_date.
                    val due_s = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(due.time)
                    db.insertOrThrow("installment_payments", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("inst_id", instId); put("inst_sync_uid", instUid)
                        put("due_date", due_s); put("amount", monthly); put("paid_amount", 0.0)
                        put("status", "مستحق"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                }
                // insert returns -1 instead of throwing, so a failure here does not roll back the
                // plan. The insertOrThrow calls above do roll it back.
                if (down > 0) db.insert("safe_transactions", null, ContentValues().apply {
                    put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "إيداع")
                    put("category", "مقدم تقسيط"); put("amount", down); put("notes", "مقدم قسط ${customer.name}")
                    put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // Listeners are notified only after the transaction has ended.
        changed()
    }

    fun collectInstallmentPayment(pay: InstallmentPaymentItem) {
        val now = core.nowIso()
        core.openHelper().use { h ->
            val db = h.writableDatabase
            db.beginTransaction()
            try {
                db.execSQL("UPDATE installment_payments SET paid_amount = amount, paid_date = ?, status = 'مسدد', updated_at = ?, dirty = 1 WHERE id = ?",
                    arrayOf<Any?>(now, now, pay.id))
                db.insert("safe_transactions", null, ContentValues().apply {
                    put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "إيداع")
                    // This uses the snapshot from before the UPDATE, so it deposits only the
                    // unpaid remainder. A payment that is already fully paid deposits 0.
                    put("category", "تحصيل أقساط"); put("amount", pay.amount - pay.paidAmount)
                    put("notes", "تحصيل قسط #${pay.id}"); put("created_by", "android")
                    put("deleted", 0); put("updated_at", now); put("dirty", 1)
                })
                // لو لم يتبق أقساط مستحقة -> إغلاق الخطة
                db.rawQuery("SELECT COALESCE(SUM(amount - paid_amount),0) FROM installment_payments WHERE inst_id=? AND deleted=0", arrayOf(pay.instId.toString()))
                    .use { c -> if (c.moveToFirst() && c.getDouble(0) <= 0.01)
                        db.execSQL("UPDATE installments SET status='مغلق', updated_at=?, dirty=1 WHERE id=?", arrayOf<Any?>(now, pay.instId)) }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }

    // ============ الموردون ============
    fun getSuppliers(): List<SupplierItem> = core.openHelper().use { h ->
        val list = mutableListOf<SupplierItem>()
        h.readableDatabase.rawQuery("SELECT id, sync_uid, name, phone, address, balance FROM suppliers WHERE deleted=0 ORDER BY name", null)
            .use { c -> while (c.moveToNext()) list.add(SupplierItem(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getString(3) ?: "", c.getString(4) ?: "", c.getDouble(5))) }
        list
    }

    fun saveSupplier(s: SupplierItem) {
        val now = core.nowIso()
        core.openHelper().use { h ->
            val cv = ContentValues().apply {
                // Keeping an existing sync_uid lets an edit sync to the same record. Only new
                // suppliers get a fresh one.
                put("sync_uid", s.syncUid.ifBlank { core.newUid() }); put("name", s.name); put("phone", s.phone)
                put("address", s.address); put("balance", s.balance); put("deleted", 0); put("updated_at", now); put("dirty", 1)
            }
            // An id of 0 or less means a new supplier. Updating an id that is not in the table
            // changes no row.
            if (s.id > 0) h.writableDatabase.update("suppliers", cv, "id=?", arrayOf(s.id.toString())) else h.writableDatabase.insert("suppliers", null, cv)
        }
        changed()
    }

    fun getSupplierPayments(): List<SupplierPaymentItem> = core.openHelper().use { h ->
        val list = mutableListOf<SupplierPaymentItem>()
        h.readableDatabase.rawQuery(
            "SELECT sp.id, sp.sync_uid, sp.supplier_id, sp.supplier_sync_uid, COALESCE(s.name,'مورد'), sp.amount, sp.pay_date, sp.notes " +
            "FROM supplier_payments sp LEFT JOIN suppliers s ON s.id=sp.supplier_id WHERE sp.deleted=0 ORDER BY sp.id DESC LIMIT 200", null
        ).use { c -> while (c.moveToNext()) list.add(SupplierPaymentItem(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getString(3) ?: "", c.getString(4), c.getDouble(5), c.getString(6) ?: "", c.getString(7) ?: "")) }
        list
    }

}
