package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.CustomerStatementData
import com.fenlalor.storesystem.data.model.DebtItem
import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.data.model.InstallmentItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlin.io.use

/**
 * Each method opens and closes its own helper from core, so no connection is held between calls.
 */
class StoreErpRepository(
    private val context: Context,
    private val core: StoreRepository,
) {
    // ==================== العملاء ====================

    fun getCustomers(q: String ): List<CustomerItem> {
        val result = ArrayList<CustomerItem>()
        core.openHelper().use { helper ->
            val s = "%$q%"
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, name, phone, address, national_id, balance, COALESCE(credit_limit,0), points, notes, is_active FROM customers WHERE deleted=0 AND (name LIKE ? OR phone LIKE ?) ORDER BY name", arrayOf(s, s)).use {
                while (it.moveToNext()) {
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
                // Saving always clears the soft-delete flag, so saving a deleted customer restores
                // it.
                put("deleted", 0)
                put("updated_at", now)
                // Every write sets dirty=1 and refreshes updated_at so the row is picked up for
                // sync.
                put("dirty", 1)
            }
            // An id above zero updates that row; any other id inserts a new one. A blank syncUid
            // is replaced with a fresh uid in both cases.
            if (c.id > 0) helper.writableDatabase.update("customers", v, "id=?", arrayOf(c.id.toString())) else helper.writableDatabase.insert("customers", null, v)
        }; changed()
    }

    fun getCustomerStatement(customer: CustomerItem): CustomerStatementData {
        return core.openHelper().use { helper ->
            val sales = ArrayList<SaleItem>()
            // Only the 100 newest non-deleted sales, newest first.
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, sale_date, total, discount, product_name, buy_cost, quantity, payment_method, cash_received, cash_change, promo_code, points_used, points_earned, split_details, notes, created_by FROM sales WHERE deleted=0 AND customer_id=? ORDER BY id DESC LIMIT 100", arrayOf(customer.id.toString())).use {
                while (it.moveToNext()) sales.add(SaleItem(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getDouble(3), it.getDouble(4), it.getString(5).orEmpty(), it.getDouble(6), it.getDouble(7), it.getString(8).orEmpty(), it.getDouble(9), it.getDouble(10), it.getString(11).orEmpty(), it.getInt(12), it.getInt(13), it.getString(14).orEmpty(), it.getString(15).orEmpty(), it.getString(16).orEmpty()))
            }
            // Debts hold only a customer name, so they are matched by name ignoring case.
            // Installments also match by customer_id, which catches rows whose name differs.
            val debts = getDebts().filter { it.customerName.equals(customer.name, ignoreCase = true) }
            val installments = getInstallments().filter { it.customerId == customer.id || it.customerName.equals(customer.name, ignoreCase = true) }
            CustomerStatementData(customer, sales, debts, installments)
        }
    }

    // ==================== الديون ====================

    fun getDebts(): List<DebtItem> {
        val list = ArrayList<DebtItem>()
        core.openHelper().use { helper ->
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, customer_name, amount, paid, debt_date, notes FROM debts WHERE deleted=0 ORDER BY id DESC", null).use {
                while (it.moveToNext()) list.add(DebtItem(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getDouble(3), it.getDouble(4), it.getString(5).orEmpty(), it.getString(6).orEmpty()))
            }
        }; return list
    }

    fun addDebt(customerName: String, amount: Double, notes: String) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            val v = ContentValues().apply {
                put("sync_uid", core.newUid())
                put("customer_name", customerName)
                put("amount", amount)
                // New debts start fully unpaid and are dated with the same timestamp as
                // updated_at.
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
        // The stored paid is capped at the debt amount, but the payment and safe rows below still
        // record the full payAmount. Example: amount 100, paid 80, payAmount 30 gives paid 100,
        // and both new rows record 30.
        val newPaid = (debt.paid + payAmount).coerceAtMost(debt.amount)
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The paid update, the payment row and the safe deposit commit together. If any step
            // throws, endTransaction runs without setTransactionSuccessful and all three roll
            // back.
            db.beginTransaction()
            try {
                db.execSQL("UPDATE debts SET paid=?, updated_at=?, dirty=1 WHERE id=?", arrayOf(newPaid, now, debt.id))
                val payment = ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("debt_id", debt.id)
                    put("debt_sync_uid", debt.syncUid)
                    put("amount", payAmount)
                    put("pay_date", now)
                    put("notes", "سداد جزء/كامل")
                    // Falls back to "android" when the saved session has a blank username.
                    put("created_by", SyncCoordinator.loadSavedSession(context).username.ifBlank { "android" })
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                }
                db.insert("debt_payments", null, payment)
                val safe = ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("trans_date", now)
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

}
