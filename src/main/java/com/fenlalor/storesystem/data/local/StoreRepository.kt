/*
 * Keeps a tenant's store data in a local SQLite database: products, sales with their lines,
 * wallet-line transfers, services, the cash safe, expenses and price history. It also reads
 * dashboard totals from that data. Each public method opens its own TenantSqliteHelper through
 * openHelper(), and `use` closes the helper before the method returns. The database file is chosen
 * from the saved session. Every write stamps updated_at and sets dirty=1 so sync can find changed
 * rows, then calls changed() to notify SyncCoordinator and schedule a debounced push. Writes that
 * span several tables (a sale, a transfer, a recharge, an expense with a safe withdrawal, a table
 * clear) run in one SQLite transaction, so either all of their rows are stored or none are.
 */
package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.DashboardSummary
import com.fenlalor.storesystem.data.model.ExpenseItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.SafeTransactionItem
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.ServiceItem
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.model.VodafoneTransferItem
import com.fenlalor.storesystem.data.model.WalletLineItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Repository over the current session's tenant database. It holds only the Context, and every call
 * reloads the session, so switching user or tenant makes later calls use a different database
 * file.
 */
class StoreRepository(private val context: Context) {

    /**
     * Reloaded on every call rather than cached. The username read here becomes created_by and
     * changed_by, with "admin" as the fallback in saveProduct and logActivity and "android" in the
     * other writers.
     */
    private fun session(): UserSessionState = SyncCoordinator.loadSavedSession(context)

    /**
     * Builds a helper for the file that dbFileNameFor derives from the cloud flag, tenant id and
     * username. The caller owns the returned helper and must close it; every method here does so
     * with `use`.
     */
    fun openHelper(): TenantSqliteHelper {
        val s = session()
        return TenantSqliteHelper(context, TenantSqliteHelper.dbFileNameFor(s.isCloud, s.tenantId, s.username))
    }

    /**
     * يُعلم المزامنة بتغيّر البيانات المحلية، ثم يجدول مزامنة مؤجلة إن كان pushNow مفعّلاً.
     */
    private fun changed(pushNow: Boolean = true) {
        // Always notifies SyncCoordinator that local data changed. The debounced sync is scheduled
        // only when pushNow is true, and every caller in this class uses the default true.
        SyncCoordinator.notifyLocalDataChanged()
        if (pushNow) {
            SyncCoordinator.scheduleDebouncedSync(context)
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The dashboard's
     * substr(…,1,10) and substr(…,1,7) comparisons and the due_date string comparison rely on this
     * fixed "yyyy-MM-dd HH:mm:ss" layout. The time is device-local.
     */
    fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    /**
     * Returns the same day prefix that nowIso() writes, so the result can be compared directly
     * with the first 10 characters of stored timestamps.
     */
    fun todayStr(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * A random UUID with its dashes removed, giving 32 hex characters. It is the sync_uid that
     * identifies a row across devices.
     */
    fun newUid(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Counts rows still marked dirty=1 across a fixed list of tables. Rows in tables not on the
     * list, such as sale_details, wallet_lines, services or price_history, are not included in the
     * total.
     */
    fun dirtyCount(): Int {
        openHelper().use { helper ->
            val db = helper.readableDatabase
            // Table names are placed straight into the SQL string, so only literal names from this
            // list ever reach the query.
            val tables = listOf(
                "products", "sales", "vodafone", "maintenance", "safe_transactions",
                "customers", "expenses", "debts", "used_devices", "purchases",
                "sales_returns", "computer_accessories", "designers", "promo_codes",
                "employees", "payroll_vouchers", "employee_advances", "audits"
            )
            // A table that fails to query adds nothing, so the result is the sum over the readable
            // tables only. The result is 0 when none of them can be read.
            var total = 0
            for (t in tables) {
                // أي خطأ في قراءة جدول (مثلاً غير موجود) يتم تجاوزه
                try {
                    // COUNT(*) always returns one row, so moveToFirst succeeds for any existing
                    // table.
                    db.rawQuery("SELECT COUNT(*) FROM $t WHERE dirty = 1", null).use {
                        if (it.moveToFirst()) total += it.getInt(0)
                    }
                } catch (e: Exception) {
                }
            }
            // Returning from inside `use` still closes the helper.
            return total
        }
    }

    // === Dashboard ===
    fun getDashboardSummary(): DashboardSummary {
        // Builds every DashboardSummary figure with one query per figure on a single read
        // connection. Soft-deleted rows (deleted=1) are excluded from each figure.
        openHelper().use { helper ->
            val db = helper.readableDatabase
            val today = todayStr()
            // The year-month prefix of today, written as yyyy-MM, which is matched against
            // substr(date,1,7) for the month total.
            val month = today.substring(0, 7)
            // Local helpers that return the first column of the first row, or zero when no row
            // comes back. The COALESCE(…,0) in the queries turns an empty SUM into 0 instead of
            // NULL.
            fun sumStr(sql: String, arg: String): Double = db.rawQuery(sql, arrayOf(arg)).use {
                if (it.moveToFirst()) it.getDouble(0) else 0.0
            }
            // Same as sumStr but for queries that take no bound argument.
            fun sum(sql: String): Double = db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            // Integer variant used for the count queries.
            fun cnt(sql: String): Int = db.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

            // المقارنة بأول 10 أحرف من التاريخ (اليوم) أو أول 7 أحرف (الشهر)
            var salesToday = 0.0
            var salesTodayCount = 0
            // One query gives both the total and the number of today's invoices. Example: invoices
            // of 120 and 80 today give salesToday=200 and salesTodayCount=2.
            db.rawQuery("SELECT COALESCE(SUM(total),0), COUNT(*) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)=?", arrayOf(today)).use {
                if (it.moveToFirst()) {
                    salesToday = it.getDouble(0)
                    salesTodayCount = it.getInt(1)
                }
            }

            // ربح اليوم = مجموع (سعر البيع − سعر الشراء) × الكمية من أسطر الفواتير
            var profitToday = sumStr("SELECT COALESCE(SUM((d.price - d.buy_price)*d.quantity),0) FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND substr(s.sale_date,1,10)=?", today)
            // احتياط: لو صفر رغم وجود مبيعات (مبيعات قديمة بلا أسطر) نقدّر بمجموع total - buy_cost × quantity
            if (profitToday == 0.0 && salesToday > 0) {
                // The fallback uses the invoice row's own columns: total minus buy_cost times
                // quantity. completeSale stores buy_cost as the average unit cost, so for a 3-unit
                // sale totalling 120 with unit cost 30 this gives 120−90=30.
                profitToday = sumStr("SELECT COALESCE(SUM(total - buy_cost * quantity),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)=?", today)
            }
            // Month sales come from invoice totals only; transfers and services are not included.
            val salesMonth = sumStr("SELECT COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,7)=?", month)

            // تحويلات فودافون اليوم
            var vodafoneRevenue = 0.0
            var vodafoneProfit = 0.0
            var vodafoneCount = 0
            // Transfers counted here are only those whose trans_date falls on today's day prefix.
            // The commission sum is reported as the day's transfer profit.
            db.rawQuery("SELECT COALESCE(SUM(amount),0), COALESCE(SUM(commission),0), COUNT(*) FROM vodafone WHERE deleted=0 AND substr(trans_date,1,10)=?", arrayOf(today)).use {
                if (it.moveToFirst()) {
                    vodafoneRevenue = it.getDouble(0)
                    vodafoneProfit = it.getDouble(1)
                    vodafoneCount = it.getInt(2)
                }
            }

            // Balance across all safe rows: the deposit type adds and every other trans_type
            // subtracts. Deposits of 1000 and a withdrawal of 300 give 700.
            val safeBalance = sum("SELECT COALESCE(SUM(CASE WHEN trans_type='إيداع' THEN amount ELSE -amount END),0) FROM safe_transactions WHERE deleted=0")

            var productsCount = 0
            var lowStock = 0
            var inventoryValue = 0.0
            var inventorySell = 0.0
            // Low stock counts only products with a positive min_stock, so a product with
            // min_stock 0 is never low. With min_stock 5, a quantity of 5 counts as low and 6 does
            // not. Inventory values are buy or sell price times quantity, summed.
            db.rawQuery("SELECT COUNT(*), COALESCE(SUM(CASE WHEN min_stock>0 AND quantity<=min_stock THEN 1 ELSE 0 END),0), COALESCE(SUM(buy_price*quantity),0), COALESCE(SUM(sell_price*quantity),0) FROM products WHERE deleted=0", null).use {
                if (it.moveToFirst()) {
                    productsCount = it.getInt(0)
                    lowStock = it.getInt(1)
                    inventoryValue = it.getDouble(2)
                    inventorySell = it.getDouble(3)
                }
            }

            // Open maintenance jobs are those whose status differs from the delivered-to-customer
            // status literal.
            val activeMaintenance = cnt("SELECT COUNT(*) FROM maintenance WHERE deleted=0 AND status <> 'تم التسليم للعميل'")
            // Counts installment plans, not payments: a plan with three unpaid overdue rows counts
            // once. due_date < today is a string comparison, correct for yyyy-MM-dd values.
            val overdueInstallments = db.rawQuery("SELECT COUNT(DISTINCT inst_id) FROM installment_payments WHERE deleted=0 AND paid_amount < amount AND due_date < ?", arrayOf(today)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            // Outstanding debt is amount minus paid, summed over non-deleted debts. A debt of 500
            // with 200 paid adds 300.
            val totalDebts = sum("SELECT COALESCE(SUM(amount - paid),0) FROM debts WHERE deleted=0")
            // Only expenses dated today; the month is not considered.
            val expensesToday = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE deleted=0 AND substr(expense_date,1,10)=?", arrayOf(today)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }

            // Transfer commission is passed as todayTransfersComm, and the remaining fields map
            // one-to-one to the values computed above.
            return DashboardSummary(
                todaySales = salesToday,
                todaySalesCount = salesTodayCount,
                todayProfit = profitToday,
                monthSales = salesMonth,
                todayTransfers = vodafoneRevenue,
                todayTransfersComm = vodafoneProfit,
                todayTransfersCount = vodafoneCount,
                safeBalance = safeBalance,
                productsCount = productsCount,
                lowStockCount = lowStock,
                stockCostValue = inventoryValue,
                stockSellValue = inventorySell,
                openMaintCount = activeMaintenance,
                overdueInstCount = overdueInstallments,
                totalDebtsRemain = totalDebts,
                todayExpenses = expensesToday
            )
        }
    }

    // === المنتجات ===
    fun getCategories(): List<String> {
        // Category names are trimmed and blanks are dropped, so " Phones" and "Phones" merge into
        // one entry. The list is sorted by the trimmed text.
        openHelper().use { helper ->
            val res = mutableListOf<String>()
            helper.readableDatabase.rawQuery("SELECT DISTINCT TRIM(category) FROM products WHERE deleted=0 AND TRIM(COALESCE(category,'')) <> '' ORDER BY 1", null).use { c ->
                while (c.moveToNext()) res.add(c.getString(0))
            }
            // An empty list means no non-deleted product has a non-blank category.
            return res
        }
    }

    /**
     * Lists non-deleted products whose name, barcode or IMEI contains the query as a substring. An
     * empty query gives "%%", which matches any non-null name. Optional filters narrow the list to
     * low-stock items (same rule as the dashboard) or to one trimmed category. Results are sorted
     * by name.
     */
    fun getProducts(query: String = "", onlyLow: Boolean = false, category: String = ""): List<ProductItem> {
        openHelper().use { helper ->
            val db = helper.readableDatabase
            val searchAll = "%$query%"
            // The three placeholders for the LIKE terms come first in args; the category argument
            // is appended only when its filter adds a fourth placeholder, which keeps args in step
            // with the ? marks.
            val args = mutableListOf<String>(searchAll, searchAll, searchAll)
            // COALESCE turns missing wholesale prices into 0, so getDouble reads 0.0 for them.
            val sql = StringBuilder("SELECT id, sync_uid, name, barcode, imei, buy_price, sell_price, COALESCE(half_wholesale_price,0), COALESCE(wholesale_price,0), quantity, min_stock, category FROM products WHERE deleted=0 AND (name LIKE ? OR barcode LIKE ? OR imei LIKE ?)")
            if (onlyLow) sql.append(" AND min_stock > 0 AND quantity <= min_stock")
            // Both sides are trimmed, matching how getCategories lists names.
            if (category.isNotBlank()) { sql.append(" AND TRIM(category) = ?"); args.add(category.trim()) }
            sql.append(" ORDER BY name ASC")
            val list = mutableListOf<ProductItem>()
            db.rawQuery(sql.toString(), args.toTypedArray()).use { c ->
                while (c.moveToNext()) {
                    // Null text columns become empty strings, except name, which is passed through
                    // as stored.
                    list.add(
                        ProductItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            name = c.getString(2),
                            barcode = c.getString(3) ?: "",
                            imei = c.getString(4) ?: "",
                            buyPrice = c.getDouble(5),
                            sellPrice = c.getDouble(6),
                            halfWholesalePrice = c.getDouble(7),
                            wholesalePrice = c.getDouble(8),
                            quantity = c.getDouble(9),
                            minStock = c.getDouble(10),
                            category = c.getString(11) ?: ""
                        )
                    )
                }
            }
            // Returned even when empty; callers get a list, never null.
            return list
        }
    }

    /**
     * Exact lookup by barcode or IMEI after trimming the scanned code. It returns null when
     * nothing matches. Without ORDER BY, if several products share the code, the row returned is
     * whichever SQLite yields first.
     */
    fun findProductByBarcode(code: String): ProductItem? {
        openHelper().use { helper ->
            val db = helper.readableDatabase
            // The column list and order match getProducts, so the index-based reads below are the
            // same.
            db.rawQuery("SELECT id, sync_uid, name, barcode, imei, buy_price, sell_price, COALESCE(half_wholesale_price,0), COALESCE(wholesale_price,0), quantity, min_stock, category FROM products WHERE deleted=0 AND (barcode = ? OR imei = ?) LIMIT 1", arrayOf(code.trim(), code.trim())).use { c ->
                if (c.moveToFirst()) {
                    // Returning from inside both `use` blocks closes the cursor and then the
                    // helper.
                    return ProductItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        name = c.getString(2),
                        barcode = c.getString(3) ?: "",
                        imei = c.getString(4) ?: "",
                        buyPrice = c.getDouble(5),
                        sellPrice = c.getDouble(6),
                        halfWholesalePrice = c.getDouble(7),
                        wholesalePrice = c.getDouble(8),
                        quantity = c.getDouble(9),
                        minStock = c.getDouble(10),
                        category = c.getString(11) ?: ""
                    )
                }
            }
            // Reached only when no non-deleted product matches.
            return null
        }
    }

    /**
     * Inserts a new product when p.id is 0 or less, otherwise updates that row. Before an update
     * it may write a price_history row. It returns the product's row id.
     */
    fun saveProduct(p: ProductItem): Long {
        val nowStr = nowIso()
        // An existing sync_uid is kept so the row stays linked to its remote copy; a blank one
        // gets a new id.
        val uid = if (p.syncUid.isBlank()) newUid() else p.syncUid
        val currentUser = session().username.ifBlank { "admin" }

        // The if/else below is the value of the `use` block, so id becomes p.id on update or the
        // insert result on create.
        val id = openHelper().use { helper ->
            val db = helper.writableDatabase
            // سجل تغيير الأسعار: قبل التحديث نقارن سعر الشراء/البيع الحاليين للمنتج مع
            // الجديدين، فإن تغيّر أحدهما نُسجّله في price_history.
            if (p.id > 0) {
                // Any failure while reading the old prices or writing history is swallowed, so the
                // product save still goes ahead.
                runCatching {
                    // Reads the prices as currently stored, before the update below changes them.
                    db.rawQuery("SELECT buy_price, sell_price FROM products WHERE id=?", arrayOf(p.id.toString())).use { c ->
                        if (c.moveToFirst()) {
                            val oldBuy = c.getDouble(0); val oldSell = c.getDouble(1)
                            // A difference larger than 0.009 counts as a change, which ignores
                            // floating-point noise below about one hundredth. Old sell price 10.00
                            // and new 10.005 logs nothing; 10.00 to 10.01 logs a row.
                            if (Math.abs(oldBuy - p.buyPrice) > 0.009 || Math.abs(oldSell - p.sellPrice) > 0.009) {
                                // The history row records both old and new buy and sell prices
                                // together, even if only one of them changed.
                                val hcv = ContentValues().apply {
                                    put("sync_uid", newUid()); put("product_id", p.id); put("product_name", p.name.trim())
                                    put("old_buy", oldBuy); put("new_buy", p.buyPrice); put("old_sell", oldSell); put("new_sell", p.sellPrice)
                                    put("changed_by", currentUser); put("changed_at", nowStr); put("updated_at", nowStr); put("dirty", 1)
                                }
                                // The history row is marked dirty so it syncs like the other
                                // tables.
                                db.insert("price_history", null, hcv)
                            }
                        }
                    }
                }
            }
            // deleted is forced to 0, so saving a soft-deleted product's id restores it.
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                put("name", p.name.trim())
                put("barcode", p.barcode.trim())
                put("imei", p.imei.trim())
                put("buy_price", p.buyPrice)
                put("sell_price", p.sellPrice)
                put("half_wholesale_price", p.halfWholesalePrice)
                put("wholesale_price", p.wholesalePrice)
                put("quantity", p.quantity)
                put("min_stock", p.minStock)
                put("category", p.category.trim())
                put("deleted", 0)
                put("updated_at", nowStr)
                put("dirty", 1)
            }
            if (p.id > 0) {
                // The update's affected-row count is ignored; if no row has this id, nothing is
                // written and p.id is still returned.
                db.update("products", cv, "id = ?", arrayOf(p.id.toString()))
                p.id
            } else {
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
                db.insert("products", null, cv)
            }
        }
        // نُعلم المزامنة بالتغيير ونجدول مزامنة مؤجلة
        changed()
        // Sync is notified even if the write affected no row.
        return id
    }

    /**
     * Writes one audit row and never throws to the caller, because the session load, database open
     * and insert all run inside runCatching. details is cut to its first 250 characters. No dirty
     * flag is set, and changed() is not called.
     */
    fun logActivity(action: String, details: String) {
        runCatching {
            val currentUser = session().username.ifBlank { "admin" }
            openHelper().use { helper ->
                val cv = ContentValues().apply {
                    put("log_date", nowIso()); put("username", currentUser)
                    put("action", action); put("details", details.take(250))
                }
                helper.writableDatabase.insert("activity_logs", null, cv)
            }
        }
    }

    /**
     * Soft delete: the row stays with deleted=1 and is hidden from every query here that filters
     * deleted=0. Sync sees it through dirty=1.
     */
    fun deleteProduct(id: Long) {
        openHelper().use { helper ->
            val db = helper.writableDatabase
            val cv = ContentValues().apply {
                put("deleted", 1)
                put("updated_at", nowIso())
                put("dirty", 1)
            }
            db.update("products", cv, "id = ?", arrayOf(id.toString()))
        }
        changed()
    }

    // === محرك فواتير المبيعات ===
    /**
     * يُنفذ عملية بيع كاملة متكاملة:
     * 1. حساب الإجمالي، الخصم، المدفوع، والمتبقي / الباقي.
     * 2. حفظ الفاتورة في جدول sales.
     * 3. خصم الكميات من المنتجات.
     * 4. إضافة المتبقي كدين آجل (إذا وجد).
     * 5. إضافة المدفوع ناقص الباقي كإيداع في الخزنة (إذا وُجد مبلغ يبقى في الدرج).
     * 6. تحديث حالة السيريال المختار وتاريخ انتهاء ضمانه.
     */
    fun completeSale(
        cart: List<CartLine>,
        discount: Double,
        paymentMethod: String,
        cashReceived: Double,
        customer: CustomerItem?,
        promoCode: String = "",
        notes: String = "",
        pointsUsed: Int = 0,
        splitDetails: String = ""
    ): Result<Pair<SaleItem, List<SaleDetailItem>>> {
        // An empty cart fails before any session or database work.
        if (cart.isEmpty()) return Result.failure(IllegalArgumentException("السلة فارغة"))

        val nowStr = nowIso()
        // The username fallback here is "android", not the "admin" used by saveProduct.
        val currentUser = session().username.ifBlank { "android" }

        // حساب الإجمالي
        var totalBill = 0.0
        // Gross total from the cart's custom prices. Example: 2 units at 50 and 1 at 30 give 130;
        // a discount of 10 gives afterDiscount 120. A discount larger than the total clamps to 0.
        for (i in cart) { totalBill += i.quantity * i.customPrice }
        val afterDiscount = (totalBill - discount).coerceAtLeast(0.0)

        // طرق الدفع غير الكاش والآجل والمختلط (فيزا / محفظة / تحويل) تُعتبر مدفوعة بالكامل
        var actualPaid = cashReceived
        // Methods whose text contains the deferred or mixed markers, and plain cash, keep the
        // cashReceived figure. For every other method cashReceived is ignored.
        if (paymentMethod != "كاش" && !paymentMethod.contains("آجل") && !paymentMethod.contains("مختلط")) {
            actualPaid = afterDiscount
        }

        // At most one of these two is positive. For a total of 120: cash 150 gives change 30 and
        // debt 0; a deferred sale with 50 received gives debt 70 and change 0; a card payment
        // gives actualPaid 120 and both are 0.
        val debtRemaining = (afterDiscount - actualPaid).coerceAtLeast(0.0)
        val changeDue = (actualPaid - afterDiscount).coerceAtLeast(0.0)

        val saleUid = newUid()
        // Quantities are Doubles, so fractional units add up as well.
        val totalQty = cart.sumOf { it.quantity }

        // تكلفة الشراء الإجمالية
        var totalCost = 0.0
        // Cost comes from each product's current buy price, not from anything stored on the cart
        // line.
        for (i in cart) { totalCost += i.product.buyPrice * i.quantity }

        // A multi-line cart is labelled by its first product plus the count of the others, e.g.
        // three lines led by "Cable" give "Cable (+2)".
        val productName = if (cart.size > 1) cart.first().product.name + " (+${cart.size - 1})" else cart.first().product.name
        // One loyalty point per full 100 of the discounted total, truncated: 120 earns 1 and 99
        // earns 0.
        val pointsEarned = (afterDiscount / 100.0).toInt()
        // متوسط سعر الوحدة وتكلفتها في الفاتورة
        val unitPrice = if (totalQty > 0.0) afterDiscount / totalQty else afterDiscount
        // The invoice row stores this per-unit average as buy_cost; the dashboard fallback profit
        // multiplies it back by quantity.
        val unitCost = if (totalQty > 0.0) totalCost / totalQty else totalCost

        val detailsList = mutableListOf<SaleDetailItem>()
        // Set inside the transaction and read afterwards for the log text and the returned
        // SaleItem.
        var saleId = 0L

        // Any exception from opening the database or from the inserts inside it is turned into
        // Result.failure at the end.
        try {
            // A single helper and connection are used for every write of the sale, so they all
            // belong to one transaction.
            openHelper().use { helper ->
                val db = helper.writableDatabase
                // Every insert and update below commits together or not at all. If any step
                // throws, setTransactionSuccessful is skipped and endTransaction rolls back the
                // invoice, lines, stock, serial, safe, debt, points and promo changes.
                db.beginTransaction()
                try {
                    // 1. حفظ الفاتورة الأساسية
                    val saleCV = ContentValues().apply {
                        put("sync_uid", saleUid)
                        put("sale_date", nowStr)
                        put("total", afterDiscount)
                        put("discount", discount)
                        put("product_name", productName)
                        put("product_price", unitPrice)
                        put("buy_cost", unitCost)
                        put("quantity", totalQty)
                        put("payment_method", paymentMethod)
                        put("cash_received", actualPaid)
                        put("cash_change", changeDue)
                        put("customer_id", customer?.id ?: 0L)
                        put("notes", notes)
                        put("promo_code", promoCode.trim())
                        put("points_used", pointsUsed)
                        put("points_earned", pointsEarned)
                        put("split_details", splitDetails)
                        put("created_by", currentUser)
                        put("deleted", 0)
                        put("updated_at", nowStr)
                        put("dirty", 1)
                    }
                    // insertOrThrow, unlike insert, throws on failure, which triggers the
                    // rollback. The new id links the lines, serials, safe note and debt note to
                    // this invoice.
                    saleId = db.insertOrThrow("sales", null, saleCV)

                    // 2. حفظ تفاصيل الأصناف وخصم الكميات وتحديث السيريالات
                    for (itm in cart) {
                        // Each cart line gets a sale_details row and a stock decrement; a chosen
                        // serial is also marked sold. Stock is clamped by MAX(0, quantity − sold),
                        // so selling 5 with 3 in stock leaves 0, not −2. A product without a
                        // sync_uid gets a fresh one recorded only on the detail row; the product
                        // row itself is not updated.
                        val prodSyncUid = if (itm.product.syncUid.isBlank()) newUid() else itm.product.syncUid

                        // حفظ في sale_details
                        val detailUid = newUid()
                        // The line total uses the custom price before the invoice discount, so
                        // line totals can add up to more than the invoice total.
                        val subTotal = itm.quantity * itm.customPrice
                        val detCV = ContentValues().apply {
                            put("sync_uid", detailUid)
                            put("sale_id", saleId)
                            put("sale_sync_uid", saleUid)
                            put("product_id", itm.product.id)
                            put("product_sync_uid", prodSyncUid)
                            put("product_name", itm.product.name)
                            put("quantity", itm.quantity)
                            put("price", itm.customPrice)
                            put("buy_price", itm.product.buyPrice)
                            put("total_price", subTotal)
                            put("deleted", 0)
                            put("updated_at", nowStr)
                            put("dirty", 1)
                        }
                        // The row id and values are kept to return to the caller without a
                        // re-read.
                        val detId = db.insertOrThrow("sale_details", null, detCV)
                        detailsList.add(
                            SaleDetailItem(id = detId, syncUid = detailUid, saleId = saleId, saleSyncUid = saleUid,
                                productId = itm.product.id, productSyncUid = prodSyncUid, productName = itm.product.name,
                                quantity = itm.quantity, price = itm.customPrice, buyPrice = itm.product.buyPrice, totalPrice = subTotal)
                        )

                        // خصم الكمية من المنتج
                        db.execSQL("UPDATE products SET quantity = MAX(0, quantity - ?), updated_at = ?, dirty = 1 WHERE id = ?",
                            arrayOf(itm.quantity, nowStr, itm.product.id))

                        // لو تم اختيار سيريال محدد
                        val serial = itm.selectedSerial
                        // A serial is updated only when the cart line carries one. Its warranty
                        // starts from the device's current date.
                        if (serial != null) {
                            val cal = Calendar.getInstance()
                            // At least one month is always added, so a warrantyMonths of 0 or less
                            // still gives a one-month warranty. With 12, the end date is the same
                            // day next year.
                            cal.add(Calendar.MONTH, serial.warrantyMonths.coerceAtLeast(1))
                            // The end date is stored as a plain day without a time, in the same
                            // Locale.US format as todayStr.
                            val warrantyEnd = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)

                            val serCV = ContentValues().apply {
                                put("status", "مباع")
                                put("sale_id", saleId)
                                put("sale_sync_uid", saleUid)
                                put("customer_id", customer?.id ?: 0L)
                                put("customer_sync_uid", customer?.syncUid ?: "")
                                put("sold_at", nowStr)
                                put("warranty_end", warrantyEnd)
                                put("updated_at", nowStr)
                                put("dirty", 1)
                            }
                            // The serial is matched by local row id only.
                            db.update("product_serials", serCV, "id = ?", arrayOf(serial.id.toString()))
                        }
                    }

                    // 3. الإيداع في الخزنة: ما يبقى في الدرج (المدفوع ناقص الباقي المردود)
                    val safeDeposit = actualPaid - changeDue
                    // Only money left in the drawer enters the safe: cash 150 on a 120 total
                    // deposits 120 (150 − 30 change); deferred with 50 received deposits 50; a
                    // deferred sale with nothing received writes no safe row.
                    if (safeDeposit > 0) {
                        val safeCV = ContentValues().apply {
                            put("sync_uid", newUid())
                            put("trans_date", nowStr)
                            put("trans_type", "إيداع")
                            put("category", "مبيعات")
                            put("amount", safeDeposit)
                            put("notes", "فاتورة موبايل #${saleId} (${productName})")
                            put("created_by", currentUser)
                            put("deleted", 0)
                            put("updated_at", nowStr)
                            put("dirty", 1)
                        }
                        db.insertOrThrow("safe_transactions", null, safeCV)
                    }

                    // 4. إضافة الدين الآجل
                    if (debtRemaining > 0) {
                        // A debt row is written even when no customer is selected, under the
                        // default cash-customer name. The note carries the invoice id so the debt
                        // can be traced to its sale.
                        val debtCV = ContentValues().apply {
                            put("sync_uid", newUid())
                            put("customer_name", customer?.name ?: "عميل نقدي")
                            put("amount", debtRemaining)
                            put("paid", 0.0)
                            put("debt_date", nowStr)
                            put("notes", "متبقي فاتورة #${saleId}")
                            put("deleted", 0)
                            put("updated_at", nowStr)
                            put("dirty", 1)
                        }
                        db.insertOrThrow("debts", null, debtCV)

                        // زيادة رصيد حساب العميل المتبقي على العميل
                        if (customer != null && customer.id > 0) {
                            // The customer balance rises only for a stored customer (id > 0); a
                            // walk-in customer's debt exists only in the debts table.
                            db.execSQL("UPDATE customers SET balance = balance + ?, updated_at = ?, dirty = 1 WHERE id = ?",
                                arrayOf(debtRemaining, nowStr, customer.id))
                        }
                    }

                    // 5. تحديث نقاط ولاء العميل
                    if (customer != null && (pointsEarned > 0 || pointsUsed > 0)) {
                        // Used points are taken off and earned ones added in one statement,
                        // floored at zero. 10 points, 4 used and 1 earned leaves 7; 3 points with
                        // 5 used leaves 0.
                        db.execSQL("UPDATE customers SET points = MAX(0, points - ? + ?), updated_at = ?, dirty = 1 WHERE id = ?",
                            arrayOf(pointsUsed, pointsEarned, nowStr, customer.id))
                    }

                    // 6. زيادة استعمال كود الخصم
                    if (promoCode.isNotBlank()) {
                        // The code is matched case-insensitively after trimming. Each matching
                        // row's uses goes up by one, and an unknown code changes nothing.
                        db.execSQL("UPDATE promo_codes SET uses = uses + 1, updated_at = ?, dirty = 1 WHERE LOWER(code) = LOWER(?)",
                            arrayOf(nowStr, promoCode.trim()))
                    }

                    // Reached only when every step above succeeded; it marks the transaction for
                    // commit.
                    db.setTransactionSuccessful()
                } finally {
                    // In finally, so the transaction always ends: it commits after
                    // setTransactionSuccessful and rolls back otherwise.
                    db.endTransaction()
                }
            }
            // Logged after the commit through a separate helper. A logging failure is swallowed
            // inside logActivity and does not affect the sale.
            logActivity("فاتورة بيع #$saleId", "" + productName + " — " + afterDiscount + " ج.م (" + paymentMethod + (if (splitDetails.isNotBlank()) ": " + splitDetails else "") + ")")
            changed()
            // Built from the computed values rather than re-read. Here buyCost holds the whole
            // cart's cost (totalCost), while the stored row holds the per-unit average.
            val saleItem = SaleItem(
                id = saleId,
                syncUid = saleUid,
                saleDate = nowStr,
                total = afterDiscount,
                discount = discount,
                productName = productName,
                buyCost = totalCost,
                quantity = totalQty,
                paymentMethod = paymentMethod,
                cashReceived = actualPaid,
                cashChange = changeDue,
                promoCode = promoCode,
                pointsUsed = pointsUsed,
                pointsEarned = pointsEarned,
                splitDetails = splitDetails,
                notes = notes,
                createdBy = currentUser
            )
            return Result.success(saleItem to detailsList)
        } catch (e: Exception) {
            // No sync notification is sent on failure, because any transaction was rolled back.
            return Result.failure(e)
        }
    }

    /**
     * جلب فواتير المبيعات
     */
    fun getSales(query: String = ""): List<SaleItem> {
        // Returns up to the 300 newest non-deleted invoices (highest id first) matching the query
        // by product label, payment method or invoice id. Because the id is compared as text with
        // LIKE, "12" matches 12, 112 and 120.
        openHelper().use { helper ->
            val res = mutableListOf<SaleItem>()
            val searchQuery = "%$query%"
            helper.readableDatabase.rawQuery(
                "SELECT id, sync_uid, sale_date, total, discount, product_name, buy_cost, quantity, payment_method, cash_received, cash_change, promo_code, points_used, points_earned, split_details, notes, created_by FROM sales " +
                "WHERE deleted=0 AND (product_name LIKE ? OR payment_method LIKE ? OR CAST(id AS TEXT) LIKE ?)" +
                " ORDER BY id DESC LIMIT 300",
                arrayOf(searchQuery, searchQuery, searchQuery)
            ).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        SaleItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            saleDate = c.getString(2) ?: "",
                            total = c.getDouble(3),
                            discount = c.getDouble(4),
                            productName = c.getString(5) ?: "",
                            buyCost = c.getDouble(6),
                            quantity = c.getDouble(7),
                            paymentMethod = c.getString(8) ?: "",
                            cashReceived = c.getDouble(9),
                            cashChange = c.getDouble(10),
                            promoCode = c.getString(11) ?: "",
                            pointsUsed = c.getInt(12),
                            pointsEarned = c.getInt(13),
                            splitDetails = c.getString(14) ?: "",
                            notes = c.getString(15) ?: "",
                            createdBy = c.getString(16) ?: ""
                        )
                    )
                }
            }
            // An empty query lists the newest invoices unfiltered, apart from rows whose three
            // searched columns are all NULL.
            return res
        }
    }

    /**
     * جلب أصناف فاتورة معينة
     */
    fun getSaleDetails(saleId: Long): List<SaleDetailItem> {
        // Reads the non-deleted lines of one invoice by its local id, in no guaranteed order.
        openHelper().use { helper ->
            val res = mutableListOf<SaleDetailItem>()
            helper.readableDatabase.rawQuery(
                "SELECT id, sync_uid, sale_id, sale_sync_uid, product_id, product_sync_uid, product_name, quantity, price, buy_price, total_price FROM sale_details WHERE deleted=0 AND sale_id=?",
                arrayOf(saleId.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        SaleDetailItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            saleId = c.getLong(2),
                            saleSyncUid = c.getString(3) ?: "",
                            productId = c.getLong(4),
                            productSyncUid = c.getString(5) ?: "",
                            productName = c.getString(6) ?: "",
                            quantity = c.getDouble(7),
                            price = c.getDouble(8),
                            buyPrice = c.getDouble(9),
                            totalPrice = c.getDouble(10)
                        )
                    )
                }
            }
            // Empty when the id has no lines or every line is soft-deleted.
            return res
        }
    }

    // === محفظة خطوط التحويلات ===
    fun getWalletLines(): List<WalletLineItem> {
        // Lists every non-deleted wallet line, newest id first, with no limit. A NULL provider is
        // shown as the default provider literal.
        openHelper().use { helper ->
            val res = mutableListOf<WalletLineItem>()
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, line_name, provider, phone_number, current_balance, daily_limit, monthly_limit, is_active, notes FROM wallet_lines WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        WalletLineItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            lineName = c.getString(2) ?: "",
                            provider = c.getString(3) ?: "فودافون كاش",
                            phoneNumber = c.getString(4) ?: "",
                            currentBalance = c.getDouble(5),
                            dailyLimit = c.getDouble(6),
                            monthlyLimit = c.getDouble(7),
                            isActive = c.getInt(8) == 1,
                            notes = c.getString(9) ?: ""
                        )
                    )
                }
            }
            // isActive is true only when the stored flag is exactly 1.
            return res
        }
    }

    /**
     * Inserts when w.id is 0 or less, otherwise updates that row by id. created_date is set to the
     * current time on both paths, so an update resets it. The stored balance is overwritten with
     * w.currentBalance.
     */
    fun saveWalletLine(w: WalletLineItem) {
        val nowStr = nowIso()
        openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", if (w.syncUid.isBlank()) newUid() else w.syncUid)
                put("line_name", w.lineName.trim())
                put("provider", w.provider)
                put("phone_number", w.phoneNumber.trim())
                put("current_balance", w.currentBalance)
                put("daily_limit", w.dailyLimit)
                put("monthly_limit", w.monthlyLimit)
                put("is_active", if (w.isActive) 1 else 0)
                put("notes", w.notes)
                put("created_date", nowStr)
                put("deleted", 0)
                put("updated_at", nowStr)
                put("dirty", 1)
            }
            if (w.id > 0) {
                helper.writableDatabase.update("wallet_lines", cv, "id=?", arrayOf(w.id.toString()))
            } else {
                helper.writableDatabase.insert("wallet_lines", null, cv)
            }
        }
        // Sync is notified even if the update matched no row.
        changed()
    }

    // === الفودافون والمحفظات ===
    fun getVodafoneTransfers(query: String = ""): List<VodafoneTransferItem> {
        // Up to 300 newest non-deleted transfers matching the query in phone, provider or transfer
        // type.
        openHelper().use { helper ->
            val res = mutableListOf<VodafoneTransferItem>()
            val searchQuery = "%$query%"
            helper.readableDatabase.rawQuery(
                "SELECT id, sync_uid, phone, trans_type, amount, commission, wallet_provider, line_id, line_sync_uid, wallet_line_phone, trans_date FROM vodafone " +
                "WHERE deleted=0 AND (phone LIKE ? OR wallet_provider LIKE ? OR trans_type LIKE ?)" +
                " ORDER BY id DESC LIMIT 300",
                arrayOf(searchQuery, searchQuery, searchQuery)
            ).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        VodafoneTransferItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            phone = c.getString(2) ?: "",
                            transType = c.getString(3) ?: "",
                            amount = c.getDouble(4),
                            commission = c.getDouble(5),
                            walletProvider = c.getString(6) ?: "فودافون كاش",
                            lineId = c.getLong(7),
                            lineSyncUid = c.getString(8) ?: "",
                            walletLinePhone = c.getString(9) ?: "",
                            transDate = c.getString(10) ?: ""
                        )
                    )
                }
            }
            // line_id 0 in a row means the transfer was recorded without a wallet line.
            return res
        }
    }

    /**
     * يسجل عملية تحويل فودافون أو محفظة ويُحدث أرصدة المحافظ تلقائياً، ويدمج مكاسبها كإيداع/سحب في الخزنة اختيارياً.
     */
    fun addVodafoneTransfer(
        phone: String,
        transType: String,
        amount: Double,
        commission: Double,
        provider: String,
        line: WalletLineItem?,
        recordInSafe: Boolean = true
    ) {
        // Records one transfer, adjusts the chosen line's balance and optionally writes a safe
        // entry, all in one transaction.
        val nowStr = nowIso()
        val currentUser = session().username.ifBlank { "android" }

        openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // 1. حفظ سجل العملية
                val cv = ContentValues().apply {
                    put("sync_uid", newUid())
                    put("phone", phone.trim())
                    put("trans_type", transType)
                    put("amount", amount)
                    put("commission", commission)
                    put("wallet_provider", provider)
                    // Without a line, the row stores id 0 and empty line fields, and the balance
                    // step below is skipped.
                    put("line_id", line?.id ?: 0L)
                    put("line_sync_uid", line?.syncUid ?: "")
                    put("wallet_line_phone", line?.phoneNumber ?: "")
                    put("trans_date", nowStr)
                    put("created_by", currentUser)
                    put("deleted", 0)
                    put("updated_at", nowStr)
                    put("dirty", 1)
                }
                // Throws on failure, so nothing else in the transaction is kept.
                db.insertOrThrow("vodafone", null, cv)

                // 2. تحديث رصيد المحفظة
                if (line != null && line.id > 0) {
                    // A type containing استلام or سحب adds the amount to the line balance; every
                    // other type subtracts it. Receiving 500 on a line holding 1000 gives 1500;
                    // sending 500 gives 500. Commission never touches the line balance.
                    var lineDiff = 0.0
                    if (transType.contains("استلام") || transType.contains("سحب")) {
                        lineDiff = amount
                    } else {
                        lineDiff = -amount
                    }
                    db.execSQL("UPDATE wallet_lines SET current_balance = current_balance + ?, updated_at = ?, dirty = 1 WHERE id = ?",
                        arrayOf(lineDiff, nowStr, line.id))
                }

                // 3. الإضافة للخزنة (تحويلات المحافظ)
                if (recordInSafe && (commission > 0.0 || amount > 0.0)) {
                    // Types containing تحويل are treated as cash coming in and deposited; every
                    // other type is written as a safe withdrawal.
                    val isDeposit = transType.contains("تحويل") // العمولة تدخل للخزنة
                    val safeType = if (isDeposit) "إيداع" else "سحب"
                    // Deposit example: amount 500 with commission 10 deposits 510. Withdrawal
                    // example: amount 500 with commission 10 withdraws 490. A commission larger
                    // than the amount clamps the withdrawal to 0.
                    val safeAmount = if (isDeposit) amount + commission else (amount - commission).coerceAtLeast(0.0)

                    // A zero result writes no safe row, so a withdrawal whose commission covers
                    // the whole amount leaves the safe unchanged.
                    if (safeAmount > 0) {
                        val safeCV = ContentValues().apply {
                            put("sync_uid", newUid())
                            put("trans_date", nowStr)
                            put("trans_type", safeType)
                            put("category", "تحويلات محافظ")
                            put("amount", safeAmount)
                            put("notes", "$transType $provider - $phone")
                            put("created_by", currentUser)
                            put("deleted", 0)
                            put("updated_at", nowStr)
                            put("dirty", 1)
                        }
                        db.insertOrThrow("safe_transactions", null, safeCV)
                    }
                }
                // Reached only after all the inserts and the balance update above succeeded.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Sync is notified after the transaction has ended.
        changed()
    }

    /**
     * شحن رصيد خط محفظة (تغذية خطوط بالرصيد) مع الخصم من الخزنة اختيارياً
     */
    fun rechargeWalletLine(line: WalletLineItem, amount: Double, deductFromSafe: Boolean) {
        // Zero and negative amounts return without writing anything or notifying sync.
        if (amount <= 0) return
        val nowStr = nowIso()
        val currentUser = session().username.ifBlank { "android" }

        // The line top-up and the matching safe withdrawal commit together, so the safe is never
        // reduced without the line being credited.
        openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // 1. زيادة الرصيد في الخط
                db.execSQL("UPDATE wallet_lines SET current_balance = current_balance + ?, updated_at = ?, dirty = 1 WHERE id = ?",
                    arrayOf(amount, nowStr, line.id))

                // 2. خصم من الخزنة
                if (deductFromSafe) {
                    val safeCV = ContentValues().apply {
                        put("sync_uid", newUid())
                        put("trans_date", nowStr)
                        put("trans_type", "سحب")
                        put("category", "تغذية خطوط محافظ")
                        put("amount", amount)
                        put("notes", "تغذية خط ${line.lineName} (${line.phoneNumber})")
                        put("created_by", currentUser)
                        put("deleted", 0)
                        put("updated_at", nowStr)
                        put("dirty", 1)
                    }
                    // The safe note names the line and its phone so the withdrawal can be traced
                    // to the top-up.
                    db.insertOrThrow("safe_transactions", null, safeCV)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Reached only when no exception escaped the transaction.
        changed()
    }

    /**
     * Generic soft delete for any table with id, deleted, updated_at and dirty columns. The table
     * name goes into the update call unchanged, so callers must pass a real table name.
     */
    fun deleteRecordSoft(table: String, id: Long) {
        openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("deleted", 1)
                put("updated_at", nowIso())
                put("dirty", 1)
            }
            helper.writableDatabase.update(table, cv, "id = ?", arrayOf(id.toString()))
        }
        changed()
    }

    // === خدمات الباقات والكروت ===
    fun getServices(): List<ServiceItem> {
        // The 200 newest non-deleted service entries, highest id first.
        openHelper().use { helper ->
            val res = mutableListOf<ServiceItem>()
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, service_type, target_number, amount, commission, total, service_date FROM services WHERE deleted=0 ORDER BY id DESC LIMIT 200", null).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        ServiceItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            serviceType = c.getString(2) ?: "",
                            targetNumber = c.getString(3) ?: "",
                            amount = c.getDouble(4),
                            commission = c.getDouble(5),
                            total = c.getDouble(6),
                            serviceDate = c.getString(7) ?: ""
                        )
                    )
                }
            }
            return res
        }
    }

    /**
     * The stored total is amount plus commission: a 100 top-up with 5 commission stores 105. No
     * safe entry is written. insert does not throw, so a failed insert is only seen as a missing
     * row.
     */
    fun addService(serviceType: String, target: String, amount: Double, commission: Double) {
        val nowStr = nowIso()
        openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", newUid())
                put("service_type", serviceType)
                put("target_number", target)
                put("amount", amount)
                put("commission", commission)
                put("total", amount + commission)
                put("service_date", nowStr)
                put("created_by", session().username.ifBlank { "android" })
                put("deleted", 0)
                put("updated_at", nowStr)
                put("dirty", 1)
            }
            helper.writableDatabase.insert("services", null, cv)
        }
        changed()
    }

    // === الخزنة ===
    fun getSafeTransactions(): List<SafeTransactionItem> {
        openHelper().use { helper ->
            val res = mutableListOf<SafeTransactionItem>()
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, trans_date, trans_type, category, amount, notes FROM safe_transactions WHERE deleted=0 ORDER BY id DESC LIMIT 200", null).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        SafeTransactionItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            transDate = c.getString(2) ?: "",
                            transType = c.getString(3) ?: "",
                            category = c.getString(4) ?: "",
                            amount = c.getDouble(5),
                            notes = c.getString(6) ?: ""
                        )
                    )
                }
            }
            return res
        }
    }

    /**
     * Writes one safe row outside any transaction; a blank category becomes the general default
     * literal. The type string decides its sign in the dashboard balance: only the deposit literal
     * counts as positive.
     */
    fun addSafeTransaction(type: String, category: String, amount: Double, notes: String) {
        val nowStr = nowIso()
        openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", newUid())
                put("trans_date", nowStr)
                put("trans_type", type)
                put("category", if (category.isBlank()) "عام" else category)
                put("amount", amount)
                put("notes", notes)
                put("created_by", session().username.ifBlank { "android" })
                put("deleted", 0)
                put("updated_at", nowStr)
                put("dirty", 1)
            }
            // insert returns -1 on failure without throwing, and changed() still runs.
            helper.writableDatabase.insert("safe_transactions", null, cv)
        }
        changed()
    }

    // === المصروفات ===
    fun getExpenses(): List<ExpenseItem> {
        openHelper().use { helper ->
            val res = mutableListOf<ExpenseItem>()
            // The 200 newest non-deleted expenses, highest id first.
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, expense_date, category, amount, notes, created_by FROM expenses WHERE deleted=0 ORDER BY id DESC LIMIT 200", null).use { c ->
                while (c.moveToNext()) {
                    res.add(
                        ExpenseItem(
                            id = c.getLong(0),
                            syncUid = c.getString(1) ?: "",
                            expenseDate = c.getString(2) ?: "",
                            category = c.getString(3) ?: "",
                            amount = c.getDouble(4),
                            notes = c.getString(5) ?: "",
                            createdBy = c.getString(6) ?: ""
                        )
                    )
                }
            }
            return res
        }
    }

    /**
     * Stores the expense and, by default, a matching safe withdrawal for the same amount in one
     * transaction, so either both rows exist or neither does.
     */
    fun addExpense(category: String, amount: Double, notes: String, deductFromSafe: Boolean = true) {
        val nowStr = nowIso()
        val currentUser = session().username.ifBlank { "android" }

        openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val expCV = ContentValues().apply {
                    put("sync_uid", newUid())
                    put("expense_date", nowStr)
                    // A blank category falls back to the general-expense literal in the expense
                    // row only.
                    put("category", if (category.isBlank()) "مصروف عام" else category)
                    put("amount", amount)
                    put("notes", notes)
                    put("created_by", currentUser)
                    put("deleted", 0)
                    put("updated_at", nowStr)
                    put("dirty", 1)
                }
                db.insertOrThrow("expenses", null, expCV)

                if (deductFromSafe) {
                    val safeCV = ContentValues().apply {
                        put("sync_uid", newUid())
                        put("trans_date", nowStr)
                        put("trans_type", "سحب")
                        put("category", "مصروفات")
                        put("amount", amount)
                        // The note uses the category argument as passed, so a blank category
                        // leaves the note starting with ": ".
                        put("notes", "$category: $notes")
                        put("created_by", currentUser)
                        put("deleted", 0)
                        put("updated_at", nowStr)
                        put("dirty", 1)
                    }
                    db.insertOrThrow("safe_transactions", null, safeCV)
                }
                // Reached only when both inserts succeeded.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        changed()
    }

    /**
     * مسح شامل لجدول محلياً وتسجيل أمر مسح معلّق في sync_meta لإرساله للسحابة
     */
    fun clearTableAll(remoteKey: String, sqliteTable: String) {
        // Hard-deletes every row of sqliteTable, so dirty flags can no longer carry the removal to
        // sync. The pending_clear marker in sync_meta is written instead, keyed by the remote name
        // and holding the time of the clear.
        val nowStr = nowIso()
        openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // Passing null as the where clause removes every row, soft-deleted ones included.
                db.delete(sqliteTable, null, null)
                // Written in the same transaction as the delete, so the table is never emptied
                // without the marker, and the marker never exists without the emptied table.
                db.execSQL("INSERT OR REPLACE INTO sync_meta (k, v) VALUES (?, ?)", arrayOf("pending_clear:$remoteKey", nowStr))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Sync is notified so that it can act on the pending marker.
        changed()
    }
}
