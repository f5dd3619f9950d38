package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PurchaseCartLine
import com.fenlalor.storesystem.data.model.PurchaseItem
import com.fenlalor.storesystem.data.model.SupplierItem

class StoreErpRepository(private val context: Context) {
    private val core = StoreRepository(context)

    fun recordSupplierPayment(supplier: SupplierItem, amount: Double, notes: String, deductSafe: Boolean) {
        // A zero or negative amount returns without writing anything and without calling
        // changed().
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
                    // The balance is clamped at zero, so a payment larger than the balance drops
                    // the excess: a balance of 300 with a payment of 500 becomes 0, not -200.
                    execSQL("UPDATE suppliers SET balance = MAX(0, balance - ?), updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(amount, now, supplier.id))
                    if (deductSafe) {
                        // Unlike insertOrThrow, insert returns -1 on failure instead of throwing,
                        // so a failed cash row does not roll back the payment.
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
        // This is reached only after the transaction has ended without throwing.
        changed()
    }

    fun getPurchases(): List<PurchaseItem> = core.openHelper().use { helper ->
        val result = mutableListOf<PurchaseItem>()
        // The LEFT JOIN keeps purchases whose supplier row is gone and shows a placeholder name
        // for them. Newest ids come first.
        helper.readableDatabase.rawQuery(
            "SELECT p.id, p.sync_uid, p.supplier_id, p.supplier_sync_uid, COALESCE(s.name,'مورد'), p.purchase_date, p.total, p.paid, p.notes, p.status FROM purchases p LEFT JOIN suppliers s ON s.id=p.supplier_id WHERE p.deleted=0 ORDER BY p.id DESC", null,
        ).use { cursor -> while (cursor.moveToNext()) result += PurchaseItem(cursor.getLong(0), cursor.getString(1) ?: "", cursor.getLong(2), cursor.getString(3) ?: "", cursor.getString(4), cursor.getString(5) ?: "", cursor.getDouble(6), cursor.getDouble(7), cursor.getString(8).orEmpty(), cursor.getString(9).orEmpty()) }
        result
    }

    fun addPurchase(supplier: SupplierItem, product: ProductItem, qty: Double, buyPrice: Double, paid: Double, notes: String) {
        // The total is qty times buyPrice, so 5 at 20 gives 100.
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
                    // buy_price is overwritten with the latest purchase price, not averaged with
                    // the old one.
                    execSQL("UPDATE products SET quantity = quantity + ?, buy_price = ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(qty, buyPrice, now, product.id))
                    if (paid > 0) insert("safe_transactions", null, ContentValues().apply {
                        put("sync_uid", core.newUid()); put("trans_date", now); put("trans_type", "سحب"); put("category", "مشتريات"); put("amount", paid)
                        put("notes", "شراء من ${supplier.name}"); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    val debt = total - paid
                    // An overpayment gives a negative debt, which this check skips, so the balance
                    // only ever grows here. A total of 100 with 30 paid adds 70.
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
        // An empty cart fails before any database is opened.
        if (lines.isEmpty()) return Result.failure(IllegalArgumentException("أضف صنفاً واحداً على الأقل"))
        val now = core.nowIso()
        val purchaseUid = core.newUid()
        // The grand total is fixed before the transaction and stored as the invoice total, even
        // when the notes are blank.
        val grandTotal = lines.sumOf { it.lineTotal }
        val purchaseId = core.openHelper().use { helper ->
            helper.writableDatabase.run {
                beginTransaction()
                try {
                    val pid = insertOrThrow("purchases", null, ContentValues().apply {
                        put("sync_uid", purchaseUid)
                        put("supplier_id", supplier.id); put("supplier_sync_uid", supplier.syncUid)
                        put("purchase_date", now); put("total", grandTotal); put("paid", paid)
                        put("notes", notes.ifBlank { "فاتورة شراء متعددة (${lines.size} صنف)" })
                        put("status", "مكتمل"); put("created_by", "android")
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    })
                    // If the same product appears on two lines, its quantity is added twice and
                    // buy_price ends as the later line's price.
                    lines.forEach { line ->
                        insert("purchase_items", null, ContentValues().apply {
                            put("sync_uid", core.newUid()); put("purchase_id", pid); put("purchase_sync_uid", purchaseUid)
                            put("product_id", line.product.id); put("product_sync_uid", line.product.syncUid)
                            put("product_name", line.product.name)
                            put("quantity", line.quantity); put("buy_price", line.buyPrice)
                            put("deleted", 0); put("updated_at", now); put("dirty", 1)
                        })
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
                    // The debt is floored at zero, so overpaying never lowers the supplier
                    // balance. A total of 1000 with 400 paid adds 600 to the balance.
                    val debt = (grandTotal - paid).coerceAtLeast(0.0)
                    if (debt > 0) execSQL(
                        "UPDATE suppliers SET balance = balance + ?, updated_at = ?, dirty = 1 WHERE id = ?",
                        arrayOf(debt, now, supplier.id),
                    )
                    setTransactionSuccessful()
                    // pid is the value of the try block, and through run and use it becomes
                    // purchaseId.
                    pid
                } finally { endTransaction() }
            }
        }
        // The activity log is written after the commit, outside the transaction.
        core.logActivity("فاتورة شراء #$purchaseId", "${supplier.name} — ${lines.size} صنف • إجمالي $grandTotal ج.م")
        changed()
        return Result.success(purchaseId)
    }

}
