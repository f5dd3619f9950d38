/*
 * Reads and writes the local SQLite tables behind the store's management screens: profit
 * analytics, per-product movement ledgers, branches and branch transfers, delivery orders,
 * bundles, warranty claims, treasuries, employee commissions, damaged stock, price history,
 * activity and alert lists, and message templates. Each method gets a helper from StoreRepository
 * through `use`, so the helper is closed when the block ends, then runs raw SQL or ContentValues
 * writes and maps cursor rows into model objects, turning null text into defaults. Writes set
 * dirty=1 and a fresh updated_at, reuse or create a sync_uid, and then call changed() so
 * SyncCoordinator learns of the change and schedules a debounced sync. Writes that touch several
 * rows (stock transfer, treasury transfer, damage write-off) run inside one transaction. Side
 * effects such as activity logging and safe deposits or withdrawals go through core after the
 * helper is closed.
 */
package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import android.content.Context
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.data.model.BranchItem
import com.fenlalor.storesystem.data.model.BranchStockItem
import com.fenlalor.storesystem.data.model.CommissionSummaryItem
import com.fenlalor.storesystem.data.model.DamagedStockItem
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.data.model.ExecutiveAnalytics
import com.fenlalor.storesystem.data.model.ItemMovementRow
import com.fenlalor.storesystem.data.model.PriceHistoryItem
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.RmaClaimItem
import com.fenlalor.storesystem.data.model.SecurityExceptionItem
import com.fenlalor.storesystem.data.model.StockTransferItem
import com.fenlalor.storesystem.data.model.TopProductStat
import com.fenlalor.storesystem.data.model.TreasuryItem
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no cached data of its own; every public method opens and closes its own database helper,
 * so each call sees the current table contents.
 */
class EnterpriseStudiosRepository(private val context: Context) {

    /**
     * Supplies the database helper, timestamps, new sync ids, activity logging and safe
     * transactions used throughout this class.
     */
    private val core = StoreRepository(context)
    /**
     * Used here only to list employees for the commission summaries.
     */
    private val erp = StoreErpRepository(context)

    /**
     * Called after local writes, and after the helper has been closed, so the sync layer is told
     * about the change and queues a delayed sync rather than syncing at once.
     */
    private fun changed() {
        SyncCoordinator.notifyLocalDataChanged()
        SyncCoordinator.scheduleDebouncedSync(context)
    }

    /**
     * Reads the saved session each time it is called; a blank username is recorded as 'admin' in
     * created_by columns.
     */
    private fun actorName(): String {
        val s = SyncCoordinator.loadSavedSession(context)
        return s.username.ifBlank { "admin" }
    }

    /**
     * Returns the earliest day to include as yyyy-MM-dd text, counting today as day one. rangeDays
     * 1 gives today, and 7 gives six days before today, so today plus the six days before it pass
     * the >= filter. Zero or a negative value returns a far-past date, so every record is
     * included.
     */
    private fun cutoffDateStr(rangeDays: Int): String {
        if (rangeDays <= 0) return "1900-01-01"
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -(rangeDays - 1))
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }

    // ── 1. EXECUTIVE ANALYTICS & BI ──
    fun getExecutiveAnalytics(rangeDays: Int = 30): ExecutiveAnalytics {
        // Builds a profit-and-loss snapshot for the last rangeDays days from a series of
        // independent aggregate queries on one readable database. Each query skips soft-deleted
        // rows and compares the first ten characters of its date column against the cutoff as
        // text. That comparison orders correctly only when the stored dates begin with a
        // zero-padded year-month-day prefix.
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            val cutoff = cutoffDateStr(rangeDays)

            // Sales totals
            var salesCount = 0
            var salesTotal = 0.0
            var buyCostSum = 0.0
            // COALESCE keeps SUM from returning NULL when no row matches, so an empty period reads
            // as 0. This first cost figure comes from each sale's buy_cost times its quantity and
            // is kept only when the line-item query below sums to zero.
            db.rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(total),0), COALESCE(SUM(buy_cost * quantity),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=?",
                arrayOf(cutoff)
            ).use { c ->
                if (c.moveToFirst()) {
                    salesCount = c.getInt(0)
                    salesTotal = c.getDouble(1)
                    buyCostSum = c.getDouble(2)
                }
            }

            // Prefer the cost computed from the sale lines' buy prices when it is available
            db.rawQuery(
                "SELECT COALESCE(SUM(d.buy_price * d.quantity),0) FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND substr(s.sale_date,1,10)>=?",
                arrayOf(cutoff)
            ).use { c ->
                if (c.moveToFirst()) {
                    val detailBuy = c.getDouble(0)
                    // Only a positive line-level total replaces the header-level cost. For
                    // example, a header cost of 7000 with a detail cost of 0 keeps 7000, while a
                    // detail cost of 6800 replaces it.
                    if (detailBuy > 0.0) buyCostSum = detailBuy
                }
            }

            // Expenses
            var expensesSum = 0.0
            db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE deleted=0 AND substr(expense_date,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) expensesSum = c.getDouble(0)
            }

            // Maintenance
            var maintRevenue = 0.0
            var maintCost = 0.0
            var maintComm = 0.0
            // Parts cost and technician commission come only from this table. The laptop and
            // software queries that follow add to maintRevenue alone, so their revenue enters the
            // maintenance profit with no matching cost.
            db.rawQuery("SELECT COALESCE(SUM(cost),0), COALESCE(SUM(parts_cost),0), COALESCE(SUM(tech_commission),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) {
                    maintRevenue = c.getDouble(0)
                    maintCost = c.getDouble(1)
                    maintComm = c.getDouble(2)
                }
            }
            // Laptop maintenance revenue
            db.rawQuery("SELECT COALESCE(SUM(cost),0) FROM laptop_maintenance WHERE deleted=0 AND substr(entry_date,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) maintRevenue += c.getDouble(0)
            }
            // Software records revenue
            db.rawQuery("SELECT COALESCE(SUM(cost),0) FROM software_records WHERE deleted=0 AND substr(operation_date,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) maintRevenue += c.getDouble(0)
            }

            // Damaged stock loss
            var damageLossSum = 0.0
            db.rawQuery("SELECT COALESCE(SUM(total_cost),0) FROM damaged_stock WHERE deleted=0 AND substr(created_at,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) damageLossSum = c.getDouble(0)
            }

            // Delivery revenue COD settled
            var deliverySettledRev = 0.0
            // Counts only orders whose status equals 'تم التسليم', the same literal
            // updateDeliveryStatus checks when it stamps delivered_date. This figure is reported
            // on its own and does not enter netProfit.
            db.rawQuery("SELECT COALESCE(SUM(total),0) FROM delivery_orders WHERE deleted=0 AND status='تم التسليم' AND substr(order_date,1,10)>=?", arrayOf(cutoff)).use { c ->
                if (c.moveToFirst()) deliverySettledRev = c.getDouble(0)
            }

            // Payment method split
            val payMethods = mutableListOf<Pair<String, Double>>()
            // NULLIF and TRIM fold blank, spaces-only and missing payment methods into one 'كاش'
            // bucket before grouping. GROUP BY 1 and ORDER BY 2 refer to select-list positions, so
            // methods come out from the largest sales total down.
            db.rawQuery("SELECT COALESCE(NULLIF(TRIM(payment_method),''),'كاش'), COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=? GROUP BY 1 ORDER BY 2 DESC", arrayOf(cutoff)).use { c ->
                while (c.moveToNext()) payMethods.add(c.getString(0) to c.getDouble(1))
            }

            // Top products
            val topProds = mutableListOf<TopProductStat>()
            // Groups by product name rather than id, so lines that share a name merge into one
            // entry. Entries are ranked by summed total_price (column 3) and only the top eight
            // are kept; a NULL name is shown as 'صنف'.
            db.rawQuery("SELECT d.product_name, COALESCE(SUM(d.quantity),0), COALESCE(SUM(d.total_price),0) FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND substr(s.sale_date,1,10)>=? GROUP BY d.product_name ORDER BY 3 DESC LIMIT 8", arrayOf(cutoff)).use { c ->
                while (c.moveToNext()) {
                    topProds.add(TopProductStat(c.getString(0) ?: "صنف", c.getDouble(1), c.getDouble(2)))
                }
            }

            // Daily trend
            val daily = mutableListOf<Pair<String, Double>>()
            // Takes the seven most recent days that actually have sales, not seven calendar days,
            // so days without sales are skipped. Rows come back newest first and are reversed to
            // oldest first when the result is built.
            db.rawQuery("SELECT substr(sale_date,1,10) AS dy, COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=? GROUP BY dy ORDER BY dy DESC LIMIT 7", arrayOf(cutoff)).use { c ->
                while (c.moveToNext()) daily.add((c.getString(0) ?: "") to c.getDouble(1))
            }

            // Gross sales profit is floored at zero: sales 10000 minus cost 7000 gives 3000, while
            // a cost of 11000 gives 0 rather than -1000. Maintenance profit is floored the same
            // way: revenue 2000 minus parts 500 minus commission 300 gives 1200.
            val grossProfit = (salesTotal - buyCostSum).coerceAtLeast(0.0)
            val netMaintProfit = (maintRevenue - maintCost - maintComm).coerceAtLeast(0.0)
            // Net profit: sales gross profit + maintenance net profit - expenses - damage losses
            val totalNetProfit = grossProfit + netMaintProfit - expensesSum - damageLossSum
            // netProfit itself is not floored and can be negative. With the numbers above plus
            // expenses 1500 and damage 200, net is 3000 + 1200 - 1500 - 200 = 2500, and the margin
            // is 2500 / (10000 + 2000) * 100, about 20.8%. A zero revenue base returns 0 instead
            // of dividing by zero.
            val margin = if ((salesTotal + maintRevenue) > 0.0) (totalNetProfit / (salesTotal + maintRevenue)) * 100.0 else 0.0
            // Revenue divided by invoice count: 10000 over 40 sales gives 250, and no sales gives
            // 0.
            val avgBasket = if (salesCount > 0) salesTotal / salesCount else 0.0

            return ExecutiveAnalytics(
                salesRevenue = salesTotal,
                salesCount = salesCount,
                grossProfit = grossProfit,
                expensesTotal = expensesSum,
                maintRevenue = maintRevenue,
                maintNetProfit = netMaintProfit,
                damagedLoss = damageLossSum,
                deliveryRevenue = deliverySettledRev,
                netProfit = totalNetProfit,
                profitMarginPct = margin,
                avgTicket = avgBasket,
                paymentBreakdown = payMethods,
                topProducts = topProds,
                dailySales = daily.reversed()
            )
        }
    }

    // ── 2. ITEM MOVEMENT LEDGER ──
    fun getItemMovementLedger(productId: Long, productName: String): List<ItemMovementRow> {
        // Builds a stock card for one product from purchases, sales, returns, damage write-offs
        // and branch transfers. Each source row matches on product id or on exact product name, so
        // rows saved without an id are still found. Each row sets either qtyIn or qtyOut, and
        // every argument left out takes its default from ItemMovementRow.
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            val rows = mutableListOf<ItemMovementRow>()
            // The id is passed as text because rawQuery takes its selection arguments as strings.
            val pid = productId.toString()

            // Purchase entries (In)
            db.rawQuery(
                "SELECT p.purchase_date, p.id, pi.quantity, pi.buy_price, COALESCE(p.notes,'') FROM purchase_items pi JOIN purchases p ON p.id=pi.purchase_id WHERE p.deleted=0 AND pi.deleted=0 AND (pi.product_id=? OR pi.product_name=?)",
                arrayOf(pid, productName)
            ).use { c ->
                while (c.moveToNext()) {
                    rows.add(ItemMovementRow(
                        date = c.getString(0) ?: "",
                        type = "مشتريات",
                        refNo = "شراء #${c.getLong(1)}",
                        qtyIn = c.getDouble(2),
                        unitPrice = c.getDouble(3),
                        notes = c.getString(4) ?: ""
                    ))
                }
            }

            // Sales invoice entries (Out)
            db.rawQuery(
                "SELECT s.sale_date, s.id, d.quantity, d.price, COALESCE(s.payment_method,'') FROM sale_details d JOIN sales s ON s.id=d.sale_id WHERE s.deleted=0 AND d.deleted=0 AND (d.product_id=? OR d.product_name=?)",
                arrayOf(pid, productName)
            ).use { c ->
                while (c.moveToNext()) {
                    rows.add(ItemMovementRow(
                        date = c.getString(0) ?: "",
                        type = "مبيعات",
                        refNo = "فاتورة #${c.getLong(1)}",
                        qtyOut = c.getDouble(2),
                        unitPrice = c.getDouble(3),
                        notes = c.getString(4) ?: ""
                    ))
                }
            }

            // Returns entries (In)
            db.rawQuery(
                "SELECT r.return_date, r.id, ri.quantity, ri.price, COALESCE(r.customer_name,'') FROM sales_return_items ri JOIN sales_returns r ON r.id=ri.return_id WHERE r.deleted=0 AND ri.deleted=0 AND (ri.product_id=? OR ri.product_name=?)",
                arrayOf(pid, productName)
            ).use { c ->
                while (c.moveToNext()) {
                    rows.add(ItemMovementRow(
                        date = c.getString(0) ?: "",
                        type = "مرتجع",
                        refNo = "مرتجع #${c.getLong(1)}",
                        qtyIn = c.getDouble(2),
                        unitPrice = c.getDouble(3),
                        notes = c.getString(4) ?: ""
                    ))
                }
            }

            // Damaged entries (Out)
            db.rawQuery(
                "SELECT created_at, id, qty, unit_cost, reason FROM damaged_stock WHERE deleted=0 AND (product_id=? OR product_name=?)",
                arrayOf(pid, productName)
            ).use { c ->
                while (c.moveToNext()) {
                    rows.add(ItemMovementRow(
                        date = c.getString(0) ?: "",
                        type = "هالك",
                        refNo = "هالك #${c.getLong(1)}",
                        qtyOut = c.getDouble(2),
                        unitPrice = c.getDouble(3),
                        notes = c.getString(4) ?: ""
                    ))
                }
            }

            // Stock Transfers
            db.rawQuery(
                "SELECT transfer_date, transfer_no, quantity, notes FROM stock_transfers WHERE deleted=0 AND (product_id=? OR product_name=?)",
                arrayOf(pid, productName)
            ).use { c ->
                while (c.moveToNext()) {
                    // Every transfer row for the product counts as an outflow whatever its origin
                    // and destination branches, and it carries no unit price.
                    rows.add(ItemMovementRow(
                        date = c.getString(0) ?: "",
                        type = "تحويل فروع",
                        refNo = c.getString(1) ?: "تحويل",
                        qtyOut = c.getDouble(2),
                        notes = c.getString(3) ?: ""
                    ))
                }
            }

            // Compute running balance - order chronologically ascending
            rows.sortBy { it.date }
            // Rows are first sorted ascending by date text. The sort is stable, so rows with equal
            // dates keep the order purchases, sales, returns, damage, transfers. The balance then
            // builds in that order: a purchase of 10 in, a sale of 3 out and a write-off of 1 out
            // give 10, 7 and 6. It starts from zero, not from the product's stored quantity.
            var runningBalance = 0.0
            // copy attaches the running total and leaves the source row unchanged. The final
            // reversal puts the newest movement, which carries the latest total, at the top.
            val processed = rows.map { row ->
                runningBalance += row.qtyIn - row.qtyOut
                row.copy(runningBalance = runningBalance)
            }

            // Reverse back to descending chronologically for List UI
            return processed.reversed()
        }
    }

    // ── 3. BRANCHES ──
    fun getBranches(): List<BranchItem> {
        // Main branches sort ahead of the rest, then by insertion id. is_main and is_active read
        // as true only when stored as exactly 1.
        core.openHelper().use { helper ->
            val items = mutableListOf<BranchItem>()
            helper.readableDatabase.rawQuery(
                "SELECT id, sync_uid, branch_code, branch_name, phone, address, manager_name, is_main, is_active, notes FROM branches WHERE deleted=0 ORDER BY is_main DESC, id ASC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    items.add(BranchItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        branchCode = c.getString(2) ?: "",
                        branchName = c.getString(3) ?: "",
                        phone = c.getString(4) ?: "",
                        address = c.getString(5) ?: "",
                        managerName = c.getString(6) ?: "",
                        isMain = c.getInt(7) == 1,
                        isActive = c.getInt(8) == 1,
                        notes = c.getString(9) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Upserts a branch: an id above zero updates that row, and any other id inserts a new one. A
     * blank sync_uid gets a new one, and every save resets deleted to 0 and marks the row dirty
     * with a new updated_at so sync picks it up. The activity log and sync notice run after the
     * helper is closed.
     */
    fun saveBranch(b: BranchItem) {
        val now = core.nowIso()
        val uid = b.syncUid.ifBlank { core.newUid() }
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                // A blank code becomes 'BR-' plus the current epoch milliseconds modulo 1000, a
                // value from 0 to 999. For example, a clock reading ending in 48217 gives BR-217.
                put("branch_code", b.branchCode.ifBlank { "BR-${System.currentTimeMillis() % 1000}" })
                put("branch_name", b.branchName.trim())
                put("phone", b.phone.trim())
                put("address", b.address.trim())
                put("manager_name", b.managerName.trim())
                put("is_main", if (b.isMain) 1 else 0)
                put("is_active", if (b.isActive) 1 else 0)
                put("notes", b.notes.trim())
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (b.id > 0) {
                helper.writableDatabase.update("branches", cv, "id=?", arrayOf(b.id.toString()))
            } else {
                helper.writableDatabase.insert("branches", null, cv)
            }
        }
        core.logActivity("حفظ فرع", b.branchName)
        changed()
    }

    fun getBranchStock(): List<BranchStockItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<BranchStockItem>()
            // The LEFT JOIN keeps stock rows whose branch id matches no branch and labels them
            // 'فرع #' followed by that id; rows are listed newest first.
            helper.readableDatabase.rawQuery(
                "SELECT bs.id, bs.branch_id, COALESCE(b.branch_name, 'فرع #' || bs.branch_id), bs.product_id, bs.product_name, bs.quantity, bs.min_stock FROM branch_stock bs LEFT JOIN branches b ON b.id=bs.branch_id WHERE bs.deleted=0 ORDER BY bs.id DESC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    items.add(BranchStockItem(
                        id = c.getLong(0),
                        branchId = c.getLong(1),
                        branchName = c.getString(2) ?: "",
                        productId = c.getLong(3),
                        productName = c.getString(4) ?: "",
                        quantity = c.getDouble(5),
                        minStock = c.getDouble(6)
                    ))
                }
            }
            return items
        }
    }

    // ── 4. STOCK TRANSFERS ──
    fun getStockTransfers(): List<StockTransferItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<StockTransferItem>()
            // Both branch joins are LEFT JOINs, so an origin id matching no branch shows as
            // 'المخزن الرئيسي' and an unmatched destination shows as 'فرع'.
            helper.readableDatabase.rawQuery(
                """SELECT t.id, t.sync_uid, t.transfer_no, t.from_branch_id, COALESCE(bf.branch_name,'المخزن الرئيسي'), t.to_branch_id, COALESCE(bt.branch_name,'فرع'),
                   t.product_id, t.product_name, t.quantity, t.transfer_date, t.status, t.notes
                   FROM stock_transfers t LEFT JOIN branches bf ON bf.id=t.from_branch_id LEFT JOIN branches bt ON bt.id=t.to_branch_id
                   WHERE t.deleted=0 ORDER BY t.id DESC""",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    items.add(StockTransferItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        transferNo = c.getString(2) ?: "",
                        fromBranchId = c.getLong(3),
                        fromBranchName = c.getString(4) ?: "",
                        toBranchId = c.getLong(5),
                        toBranchName = c.getString(6) ?: "",
                        productId = c.getLong(7),
                        productName = c.getString(8) ?: "",
                        quantity = c.getDouble(9),
                        transferDate = c.getString(10) ?: "",
                        status = c.getString(11) ?: "",
                        notes = c.getString(12) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Moves stock between branches in one transaction: it records the transfer, adds to the
     * destination's branch_stock row or creates one, then subtracts from the origin. If anything
     * throws before setTransactionSuccessful, endTransaction rolls back every write. Logging and
     * the sync notice run only after the transaction and helper are closed.
     */
    fun createStockTransfer(fromBranch: BranchItem, toBranch: BranchItem, product: ProductItem, qty: Double, notes: String) {
        val now = core.nowIso()
        // The reference is 'TR-' followed by the month, day, hour and minute of creation.
        val tno = "TR-" + SimpleDateFormat("MMddHHmm", Locale.US).format(Date())
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // The moved quantity is limited to what the origin branch holds when it has a stock row.
                var moved = qty
                // Asking for 5 when the origin row holds 3 records a move of 3, and a stored
                // negative quantity gives 0. If the origin has no stock row, the requested qty is
                // used unchanged.
                db.rawQuery("SELECT quantity FROM branch_stock WHERE deleted=0 AND branch_id=? AND product_id=? LIMIT 1", arrayOf(fromBranch.id.toString(), product.id.toString())).use { c ->
                    if (c.moveToFirst()) moved = minOf(qty, c.getDouble(0)).coerceAtLeast(0.0)
                }
                // 1. Log transfer database record
                db.insert("stock_transfers", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("transfer_no", tno)
                    put("from_branch_id", fromBranch.id)
                    put("from_branch_sync_uid", fromBranch.syncUid)
                    put("to_branch_id", toBranch.id)
                    put("to_branch_sync_uid", toBranch.syncUid)
                    put("product_id", product.id)
                    put("product_sync_uid", product.syncUid)
                    put("product_name", product.name)
                    put("quantity", moved)
                    put("transfer_date", now)
                    put("status", "مكتمل")
                    put("notes", notes)
                    put("created_by", actorName())
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                })

                // 2. Add qty to target branch stock table
                var targetStockId = 0L
                var targetQty = 0.0
                // Reads the destination row first so an existing row can be raised in place: a row
                // holding 2 that receives 3 stores 5. Without a row, a new one is inserted with
                // the moved amount and the product's minStock.
                db.rawQuery("SELECT id, quantity FROM branch_stock WHERE deleted=0 AND branch_id=? AND product_id=? LIMIT 1", arrayOf(toBranch.id.toString(), product.id.toString())).use { c ->
                    if (c.moveToFirst()) {
                        targetStockId = c.getLong(0)
                        targetQty = c.getDouble(1)
                    }
                }
                if (targetStockId > 0) {
                    db.execSQL("UPDATE branch_stock SET quantity=?, updated_at=?, dirty=1 WHERE id=?", arrayOf(targetQty + moved, now, targetStockId))
                } else {
                    db.insert("branch_stock", null, ContentValues().apply {
                        put("sync_uid", core.newUid())
                        put("branch_id", toBranch.id)
                        put("branch_sync_uid", toBranch.syncUid)
                        put("product_id", product.id)
                        put("product_sync_uid", product.syncUid)
                        put("product_name", product.name)
                        put("quantity", moved)
                        put("min_stock", product.minStock)
                        put("deleted", 0)
                        put("updated_at", now)
                        put("dirty", 1)
                    })
                }

                // 3. Deduct qty from origin branch stock
                db.execSQL("UPDATE branch_stock SET quantity=MAX(0, quantity - ?), updated_at=?, dirty=1 WHERE deleted=0 AND branch_id=? AND product_id=?", arrayOf(moved, now, fromBranch.id, product.id))

                // The origin update just above clamps at zero with MAX(0, quantity - moved). Like
                // the other writes, it becomes permanent only when this flag is set before
                // endTransaction.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        core.logActivity("تحويل مخزون بين الفروع", "$tno: ${product.name} ×$qty (${fromBranch.branchName} → ${toBranch.branchName})")
        changed()
    }

    // ── 5. DELIVERY ORDERS / COD BOOK ──
    fun getDeliveryOrders(statusFilter: String = "الكل"): List<DeliveryOrderItem> {
        // Lists delivery orders newest first. The value 'الكل' drops the status condition; any
        // other filter must equal the stored status exactly. COALESCE turns nulls in the newer
        // columns, such as current_location and courier_commission, into empty text or 0, and a
        // null status reads as 'جديد'.
        core.openHelper().use { helper ->
            val items = mutableListOf<DeliveryOrderItem>()
            val sql: String
            val args: Array<String>?
            
            sql = if (statusFilter == "الكل") {
                "SELECT id, sync_uid, order_no, customer_name, phone, address, city, items_summary, courier_name, tracking_no, subtotal, shipping_fee, total, status, order_date, delivered_date, notes, COALESCE(current_location,''), COALESCE(courier_phone,''), COALESCE(eta_date,''), COALESCE(courier_commission,0), COALESCE(delivered_by_courier,'') FROM delivery_orders WHERE deleted=0 ORDER BY id DESC"
            } else {
                "SELECT id, sync_uid, order_no, customer_name, phone, address, city, items_summary, courier_name, tracking_no, subtotal, shipping_fee, total, status, order_date, delivered_date, notes, COALESCE(current_location,''), COALESCE(courier_phone,''), COALESCE(eta_date,''), COALESCE(courier_commission,0), COALESCE(delivered_by_courier,'') FROM delivery_orders WHERE deleted=0 AND status=? ORDER BY id DESC"
            }
            // The query with no placeholder gets null arguments, and the filtered query gets a
            // one-element array for its status placeholder.
            args = if (statusFilter == "الكل") null else arrayOf(statusFilter)
            
            helper.readableDatabase.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) {
                    items.add(DeliveryOrderItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        orderNo = c.getString(2) ?: "",
                        customerName = c.getString(3) ?: "",
                        phone = c.getString(4) ?: "",
                        address = c.getString(5) ?: "",
                        city = c.getString(6) ?: "",
                        itemsSummary = c.getString(7) ?: "",
                        courierName = c.getString(8) ?: "",
                        trackingNo = c.getString(9) ?: "",
                        subtotal = c.getDouble(10),
                        shippingFee = c.getDouble(11),
                        total = c.getDouble(12),
                        status = c.getString(13) ?: "جديد",
                        orderDate = c.getString(14) ?: "",
                        deliveredDate = c.getString(15) ?: "",
                        notes = c.getString(16) ?: "",
                        currentLocation = c.getString(17) ?: "",
                        courierPhone = c.getString(18) ?: "",
                        etaDate = c.getString(19) ?: "",
                        courierCommission = c.getDouble(20),
                        deliveredByCourier = c.getString(21) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Upserts a delivery order and returns the tracking number actually stored, so a caller that
     * left it blank gets the generated one. A blank order number becomes 'COD-' plus month, day,
     * hour and minute, a blank status becomes 'جديد', and a blank order date becomes the current
     * timestamp.
     */
    fun saveDeliveryOrder(o: DeliveryOrderItem): String {
        val now = core.nowIso()
        val uid = o.syncUid.ifBlank { core.newUid() }
        val orderNo = o.orderNo.ifBlank { "COD-" + SimpleDateFormat("MMddHHmm", Locale.US).format(Date()) }
        
        // Generate a courier tracking number when none is given
        val finalTrackNo = o.trackingNo.trim().ifBlank {
            val dF = SimpleDateFormat("yyMM", Locale.US).format(Date())
            // The generated number is 'ALD-', then the two-digit year and month, then a random
            // whole number from 1000 to 9999.
            val prefixVals = (1000..9999).random()
            "ALD-$dF-$prefixVals"
        }
        
        // The stored total is always subtotal plus shipping fee, and any total on the incoming
        // object is ignored: 450 + 50 stores 500.
        val calculatedTotal = o.subtotal + o.shippingFee
        
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                put("order_no", orderNo)
                put("customer_name", o.customerName.trim())
                put("phone", o.phone.trim())
                put("address", o.address.trim())
                put("city", o.city.trim())
                put("items_summary", o.itemsSummary.trim())
                put("courier_name", o.courierName.trim())
                put("tracking_no", finalTrackNo)
                put("subtotal", o.subtotal)
                put("shipping_fee", o.shippingFee)
                put("total", calculatedTotal)
                put("status", o.status.ifBlank { "جديد" })
                put("order_date", o.orderDate.ifBlank { now })
                put("notes", o.notes.trim())
                put("current_location", o.currentLocation.trim())
                put("courier_phone", o.courierPhone.trim())
                put("eta_date", o.etaDate.trim())
                put("courier_commission", o.courierCommission)
                put("delivered_by_courier", o.deliveredByCourier.trim())
                // Only a new order records the current user as created_by.
                if (o.id <= 0) put("created_by", actorName())
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            // On update, created_by is left out of the values, so the column keeps its first
            // value.
            if (o.id > 0) {
                helper.writableDatabase.update("delivery_orders", cv, "id=?", arrayOf(o.id.toString()))
            } else {
                helper.writableDatabase.insert("delivery_orders", null, cv)
            }
        }
        core.logActivity("طلب أونلاين / شحن", "$orderNo ($finalTrackNo) — ${o.customerName} ($calculatedTotal ج.م)")
        changed()
        return finalTrackNo
    }

    /**
     * Sets a new status. When the order newly reaches 'تم التسليم', it stamps delivered_date,
     * records the courier and can deposit the order total into the safe. Whether the order was
     * already delivered is judged from order.status on the passed object, so the caller must pass
     * the order as it was before this call. An already-updated copy would skip the deposit.
     */
    fun updateDeliveryStatus(order: DeliveryOrderItem, newStatus: String, postToSafeOnDeliver: Boolean = true, currentLocation: String = order.currentLocation) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("status", newStatus)
                // A blank location leaves the stored current_location as it is rather than
                // clearing it. By default the order's existing location is written back.
                if (currentLocation.isNotBlank()) {
                    put("current_location", currentLocation.trim())
                }
                if (newStatus == "تم التسليم") {
                    put("delivered_date", now)
                    if (order.courierName.isNotBlank()) {
                        put("delivered_by_courier", order.courierName)
                    }
                }
                put("updated_at", now)
                put("dirty", 1)
            }
            helper.writableDatabase.update("delivery_orders", cv, "id=?", arrayOf(order.id.toString()))
        }
        // Log collection to Safe if settled and not previously settled
        if (postToSafeOnDeliver && newStatus == "تم التسليم" && order.status != "تم التسليم" && order.total > 0.0) {
            // The deposit is made through core after the status row is written, outside any
            // transaction. A zero or negative total posts nothing.
            core.addSafeTransaction("إيداع", "تحصيل شحن COD", order.total, "طلب ${order.orderNo} — ${order.customerName}")
        }
        core.logActivity("تحديث حالة شحن", "${order.orderNo} → $newStatus")
        changed()
    }

    // ── 6. WHOLESALE BUNDLES & OFFERS ──
    fun getProductBundles(): List<ProductBundleItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<ProductBundleItem>()
            // Active and inactive bundles are both returned, newest first; filtering by isActive
            // is left to the caller.
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, bundle_name, items_desc, regular_price, bundle_price, is_active, notes FROM product_bundles WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) {
                    items.add(ProductBundleItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        bundleName = c.getString(2) ?: "",
                        itemsDesc = c.getString(3) ?: "",
                        regularPrice = c.getDouble(4),
                        bundlePrice = c.getDouble(5),
                        isActive = c.getInt(6) == 1,
                        notes = c.getString(7) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Upserts a bundle by id, like the other save methods here. It triggers sync but writes no
     * activity log entry.
     */
    fun saveProductBundle(b: ProductBundleItem) {
        val now = core.nowIso()
        val uid = b.syncUid.ifBlank { core.newUid() }
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                put("bundle_name", b.bundleName.trim())
                put("items_desc", b.itemsDesc.trim())
                put("regular_price", b.regularPrice)
                put("bundle_price", b.bundlePrice)
                put("is_active", if (b.isActive) 1 else 0)
                put("notes", b.notes.trim())
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (b.id > 0) {
                helper.writableDatabase.update("product_bundles", cv, "id=?", arrayOf(b.id.toString()))
            } else {
                helper.writableDatabase.insert("product_bundles", null, cv)
            }
        }
        changed()
    }

    /**
     * Sets the opposite of isActive on the passed object, not of the stored value. An outdated
     * object with isActive false activates the row even if it is already active. Only is_active,
     * updated_at and dirty change.
     */
    fun toggleProductBundle(b: ProductBundleItem) {
        core.openHelper().use { helper ->
            helper.writableDatabase.update("product_bundles", ContentValues().apply {
                put("is_active", if (!b.isActive) 1 else 0)
                put("updated_at", core.nowIso())
                put("dirty", 1)
            }, "id=?", arrayOf(b.id.toString()))
        }
        changed()
    }

    // ── 7. RMA WARRANTY CLAIMS ──
    fun getRmaClaims(statusFilter: String = "الكل"): List<RmaClaimItem> {
        // Works like the delivery order list: 'الكل' means no status filter, and a null status
        // reads as 'مفتوح'.
        core.openHelper().use { helper ->
            val items = mutableListOf<RmaClaimItem>()
            val sql: String
            val args: Array<String>?
            if (statusFilter == "الكل") {
                sql = "SELECT id, sync_uid, claim_no, customer_name, phone, device_model, serial_imei, vendor_name, issue_desc, status, claim_date, resolved_date, resolution_notes, cost FROM rma_claims WHERE deleted=0 ORDER BY id DESC"
                args = null
            } else {
                sql = "SELECT id, sync_uid, claim_no, customer_name, phone, device_model, serial_imei, vendor_name, issue_desc, status, claim_date, resolved_date, resolution_notes, cost FROM rma_claims WHERE deleted=0 AND status=? ORDER BY id DESC"
                args = arrayOf(statusFilter)
            }
            helper.readableDatabase.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) {
                    items.add(RmaClaimItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        claimNo = c.getString(2) ?: "",
                        customerName = c.getString(3) ?: "",
                        phone = c.getString(4) ?: "",
                        deviceModel = c.getString(5) ?: "",
                        serialImei = c.getString(6) ?: "",
                        vendorName = c.getString(7) ?: "",
                        issueDesc = c.getString(8) ?: "",
                        status = c.getString(9) ?: "مفتوح",
                        claimDate = c.getString(10) ?: "",
                        resolvedDate = c.getString(11) ?: "",
                        resolutionNotes = c.getString(12) ?: "",
                        cost = c.getDouble(13)
                    ))
                }
            }
            return items
        }
    }

    fun saveRmaClaim(r: RmaClaimItem) {
        val now = core.nowIso()
        val uid = r.syncUid.ifBlank { core.newUid() }
        // A blank claim number becomes 'RMA-' plus month, day, hour and minute. resolved_date is
        // written exactly as given, including empty text.
        val no = r.claimNo.ifBlank { "RMA-" + SimpleDateFormat("MMddHHmm", Locale.US).format(Date()) }
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                put("claim_no", no)
                put("customer_name", r.customerName.trim())
                put("phone", r.phone.trim())
                put("device_model", r.deviceModel.trim())
                put("serial_imei", r.serialImei.trim())
                put("vendor_name", r.vendorName.trim())
                put("issue_desc", r.issueDesc.trim())
                put("status", r.status.ifBlank { "مفتوح" })
                put("claim_date", r.claimDate.ifBlank { now })
                put("resolved_date", r.resolvedDate)
                put("resolution_notes", r.resolutionNotes.trim())
                put("cost", r.cost)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (r.id > 0) {
                helper.writableDatabase.update("rma_claims", cv, "id=?", arrayOf(r.id.toString()))
            } else {
                helper.writableDatabase.insert("rma_claims", null, cv)
            }
        }
        core.logActivity("مطالبة ضمان RMA", "$no — ${r.deviceModel} (${r.vendorName})")
        changed()
    }

    /**
     * Partial update by id. Only the statuses 'مغلق' and 'تم الاستبدال' stamp resolved_date, and a
     * blank note keeps the existing resolution_notes. No activity log entry is written.
     */
    fun updateRmaStatus(id: Long, newStatus: String, resolutionNote: String = "") {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("status", newStatus)
                if (newStatus == "مغلق" || newStatus == "تم الاستبدال") {
                    put("resolved_date", now)
                }
                if (resolutionNote.isNotBlank()) {
                    put("resolution_notes", resolutionNote)
                }
                put("updated_at", now)
                put("dirty", 1)
            }
            helper.writableDatabase.update("rma_claims", cv, "id=?", arrayOf(id.toString()))
        }
        changed()
    }

    // ── 8. TREASURIES & LIQUIDITY ──
    fun ensureDefaultTreasuries() {
        // Inserts three starter treasuries with zero balance when no non-deleted treasury exists.
        // If every treasury is later soft-deleted, the next read seeds them again. It does not
        // call changed(), so the seeded rows wait, marked dirty, for the next sync.
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            var count = 0
            db.rawQuery("SELECT COUNT(*) FROM treasuries WHERE deleted=0", null).use { c ->
                if (c.moveToFirst()) count = c.getInt(0)
            }
            if (count == 0) {
                val now = core.nowIso()
                val defs = listOf(
                    Triple("الخزينة الرئيسية", "خزينة نقدية", "الخزينة النقدية الأساسية للمحل"),
                    Triple("درج الكاشير", "درج نقدية", "نقدية نقطة البيع اليومية"),
                    Triple("حساب البنك / إنستاباي", "حساب بنكي", "التحويلات البنكية وإنستاباي")
                )
                for ((name, type, note) in defs) {
                    db.insert("treasuries", null, ContentValues().apply {
                        put("sync_uid", core.newUid())
                        put("name", name)
                        put("treasury_type", type)
                        put("balance", 0.0)
                        put("is_active", 1)
                        put("notes", note)
                        put("deleted", 0)
                        put("updated_at", now)
                        put("dirty", 1)
                    })
                }
            }
        }
    }

    fun getTreasuries(): List<TreasuryItem> {
        // Seeds on every read, so the first read on a fresh database already returns the three
        // starter treasuries.
        ensureDefaultTreasuries()
        core.openHelper().use { helper ->
            val items = mutableListOf<TreasuryItem>()
            helper.readableDatabase.rawQuery("SELECT id, sync_uid, name, treasury_type, balance, account_no, is_active, notes FROM treasuries WHERE deleted=0 ORDER BY id ASC", null).use { c ->
                while (c.moveToNext()) {
                    items.add(TreasuryItem(
                        id = c.getLong(0),
                        syncUid = c.getString(1) ?: "",
                        name = c.getString(2) ?: "",
                        treasuryType = c.getString(3) ?: "",
                        balance = c.getDouble(4),
                        accountNo = c.getString(5) ?: "",
                        isActive = c.getInt(6) == 1,
                        notes = c.getString(7) ?: ""
                    ))
                }
            }
            return items
        }
    }

    fun saveTreasury(t: TreasuryItem) {
        val now = core.nowIso()
        val uid = t.syncUid.ifBlank { core.newUid() }
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("sync_uid", uid)
                put("name", t.name.trim())
                put("treasury_type", t.treasuryType)
                // The balance is written straight from the object, replacing the stored balance
                // with whatever value the caller holds.
                put("balance", t.balance)
                put("account_no", t.accountNo.trim())
                put("is_active", if (t.isActive) 1 else 0)
                put("notes", t.notes.trim())
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            if (t.id > 0) {
                helper.writableDatabase.update("treasuries", cv, "id=?", arrayOf(t.id.toString()))
            } else {
                helper.writableDatabase.insert("treasuries", null, cv)
            }
        }
        changed()
    }

    fun getTreasuryTransfers(): List<TreasuryTransferItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<TreasuryTransferItem>()
            // Returns only the last 100 transfers, newest first. Treasury names are copied into
            // each transfer when it is made, so renaming a treasury later does not change older
            // rows.
            helper.readableDatabase.rawQuery("SELECT id, from_id, from_name, to_id, to_name, amount, trans_date, notes, created_by FROM treasury_transfers WHERE deleted=0 ORDER BY id DESC LIMIT 100", null).use { c ->
                while (c.moveToNext()) {
                    items.add(TreasuryTransferItem(
                        id = c.getLong(0),
                        fromId = c.getLong(1),
                        fromName = c.getString(2) ?: "",
                        toId = c.getLong(3),
                        toName = c.getString(4) ?: "",
                        amount = c.getDouble(5),
                        transDate = c.getString(6) ?: "",
                        notes = c.getString(7) ?: "",
                        createdBy = c.getString(8) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Rejects transfers within one treasury and amounts that are not positive, returning a failure
     * Result without touching the database. Otherwise it debits and credits with two relative
     * updates (balance - amount, balance + amount) inside one transaction. The new balances
     * therefore come from the stored values, not from the balance fields of the passed objects.
     */
    fun transferBetweenTreasuries(from: TreasuryItem, to: TreasuryItem, amount: Double, notes: String): Result<String> {
        if (from.id == to.id) return Result.failure(IllegalArgumentException("اختر خزينتين مختلفتين"))
        if (amount <= 0.0) return Result.failure(IllegalArgumentException("أدخل مبلغاً أكبر من الصفر"))
        
        val now = core.nowIso()
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // Deduct from source treasury balance
                db.execSQL("UPDATE treasuries SET balance = balance - ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(amount, now, from.id))
                // Add to target treasury balance
                db.execSQL("UPDATE treasuries SET balance = balance + ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(amount, now, to.id))
                
                // Insert transfer record
                db.insert("treasury_transfers", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("from_id", from.id)
                    put("from_name", from.name)
                    put("to_id", to.id)
                    put("to_name", to.name)
                    put("amount", amount)
                    put("trans_date", now)
                    put("notes", notes.trim())
                    put("created_by", actorName())
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                })
                
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        core.logActivity("تحويل بين الخزائن", "${from.name} → ${to.name}: $amount ج.م")
        changed()
        // Returned only after the transaction has committed and the activity log and sync notice
        // have run.
        return Result.success("تم تحويل $amount ج.م من ${from.name} إلى ${to.name} ✓")
    }

    // ── 9. EMPLOYEE COMMISSION LEDGER ──
    fun getCommissionSummaries(rangeDays: Int = 30): List<CommissionSummaryItem> {
        // Builds one summary per employee from erp.getEmployees(), running three aggregate queries
        // per employee over the same date window. The list is sorted by sales commission, highest
        // first.
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            val cutoff = cutoffDateStr(rangeDays)
            val employees = erp.getEmployees()
            val items = mutableListOf<CommissionSummaryItem>()
            
            for (emp in employees) {
                // Compute Sales Orders commission
                var totalSalesVal = 0.0
                // A sale counts for an employee when created_by equals their username or
                // employee_name equals their display name. A sale matching both is still summed
                // once, because the OR is tested row by row.
                db.rawQuery("SELECT COALESCE(SUM(total),0) FROM sales WHERE deleted=0 AND substr(sale_date,1,10)>=? AND (created_by=? OR employee_name=?)", arrayOf(cutoff, emp.username, emp.empName)).use { c ->
                    if (c.moveToFirst()) totalSalesVal = c.getDouble(0)
                }
                // The rate is a percentage: a rate of 2 on sales of 50000 gives 1000. A zero or
                // negative rate gives 0.
                val salesComm = if (emp.commRate > 0.0) (emp.commRate / 100.0 * totalSalesVal) else 0.0
                
                // Compute Maintenance tech commission
                var mtcCount = 0
                var maintCommVal = 0.0
                // Maintenance tickets match only on technician name. Their commission is summed as
                // stored per ticket, not computed from the employee's rate.
                db.rawQuery("SELECT COUNT(*), COALESCE(SUM(tech_commission),0) FROM maintenance WHERE deleted=0 AND substr(received_date,1,10)>=? AND technician_name=?", arrayOf(cutoff, emp.empName)).use { c ->
                    if (c.moveToFirst()) {
                        mtcCount = c.getInt(0)
                        maintCommVal = c.getDouble(1)
                    }
                }
                
                // Compute Paid totals
                var paidVal = 0.0
                // Counts only payouts dated inside the same window, so payouts made before the
                // cutoff are not included in alreadyPaid.
                db.rawQuery("SELECT COALESCE(SUM(total_paid),0) FROM commission_payouts WHERE deleted=0 AND emp_id=? AND substr(pay_date,1,10)>=?", arrayOf(emp.id.toString(), cutoff)).use { c ->
                    if (c.moveToFirst()) paidVal = c.getDouble(0)
                }
                
                items.add(CommissionSummaryItem(
                    empId = emp.id,
                    empName = emp.empName,
                    role = emp.role,
                    commRate = emp.commRate,
                    salesVolume = totalSalesVal,
                    salesComm = salesComm,
                    maintTickets = mtcCount,
                    maintComm = maintCommVal,
                    alreadyPaid = paidVal
                ))
            }
            return items.sortedByDescending { it.salesComm }
        }
    }

    /**
     * Inserts a payout row that keeps the summary's commission figures alongside the amount
     * actually paid. After the helper closes, it can also record a safe withdrawal, then logs and
     * triggers sync.
     */
    fun payCommission(item: CommissionSummaryItem, amount: Double, notes: String, deductSafe: Boolean) {
        val now = core.nowIso()
        core.openHelper().use { helper ->
            helper.writableDatabase.insert("commission_payouts", null, ContentValues().apply {
                put("sync_uid", core.newUid())
                put("emp_id", item.empId)
                put("emp_name", item.empName)
                // The label is the first seven characters of the current timestamp; substring
                // throws if that string is shorter than seven characters.
                put("period_label", now.substring(0, 7))
                put("sales_comm", item.salesComm)
                put("maint_comm", item.maintComm)
                put("total_paid", amount)
                put("pay_date", now)
                put("notes", notes)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            })
        }
        
        // The safe is charged only when the caller asks for it and the amount is positive.
        if (deductSafe && amount > 0.0) {
            core.addSafeTransaction("سحب", "عمولات موظفين", amount, "صرف عمولة ${item.empName}: $notes")
        }
        core.logActivity("صرف عمولة", "${item.empName}: $amount ج.م")
        changed()
    }

    // ── 10. DAMAGED STOCK WRITE-OFFS ──
    fun getDamagedStock(): List<DamagedStockItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<DamagedStockItem>()
            helper.readableDatabase.rawQuery("SELECT id, product_id, product_name, qty, unit_cost, total_cost, reason, notes, created_by, created_at FROM damaged_stock WHERE deleted=0 ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) {
                    items.add(DamagedStockItem(
                        id = c.getLong(0),
                        productId = c.getLong(1),
                        productName = c.getString(2) ?: "",
                        qty = c.getDouble(3),
                        unitCost = c.getDouble(4),
                        totalCost = c.getDouble(5),
                        reason = c.getString(6) ?: "",
                        notes = c.getString(7) ?: "",
                        createdBy = c.getString(8) ?: "",
                        createdAt = c.getString(9) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Rejects a non-positive quantity and any quantity above product.quantity. That stock check
     * uses the passed ProductItem, not a fresh read from the database.
     */
    fun recordDamagedStock(product: ProductItem, qty: Double, reason: String, notes: String): Result<String> {
        if (qty <= 0.0) return Result.failure(IllegalArgumentException("الكمية غير صالحة"))
        if (product.quantity < qty) return Result.failure(IllegalStateException("الكمية تتجاوز الرصيد المتاح (${product.quantity})"))
        
        val now = core.nowIso()
        // Loss is valued at the product's buy price at the moment of write-off, so 3 units at 120
        // record a total_cost of 360, with 120 saved as unit_cost.
        val totalCost = product.buyPrice * qty
        
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            // The stock decrease and the damage record commit or roll back together. The product
            // update clamps quantity at zero with MAX(0, quantity - qty).
            db.beginTransaction()
            try {
                // Deduct from products inventory quantity
                db.execSQL("UPDATE products SET quantity = MAX(0, quantity - ?), updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(qty, now, product.id))
                
                // Insert damaged record
                db.insert("damaged_stock", null, ContentValues().apply {
                    put("sync_uid", core.newUid())
                    put("product_id", product.id)
                    put("product_name", product.name)
                    put("qty", qty)
                    put("unit_cost", product.buyPrice)
                    put("total_cost", totalCost)
                    put("reason", reason)
                    put("notes", notes.trim())
                    put("created_by", actorName())
                    put("created_at", now)
                    put("deleted", 0)
                    put("updated_at", now)
                    put("dirty", 1)
                })
                
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        
        core.logActivity("تسجيل هالك / تالف", "${product.name} ×$qty ($reason — خسارة $totalCost ج.م)")
        changed()
        return Result.success("تم تسجيل الهالك وخصمه من المخزن ✓")
    }

    // ── 11. PRICE CHANGE HISTORY TRAIL ──
    fun getPriceHistory(): List<PriceHistoryItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<PriceHistoryItem>()
            // Returns only the 120 most recent price changes, newest first.
            helper.readableDatabase.rawQuery("SELECT id, product_id, product_name, old_buy, new_buy, old_sell, new_sell, changed_by, changed_at FROM price_history WHERE deleted=0 ORDER BY id DESC LIMIT 120", null).use { c ->
                while (c.moveToNext()) {
                    items.add(PriceHistoryItem(
                        id = c.getLong(0),
                        productId = c.getLong(1),
                        productName = c.getString(2) ?: "",
                        oldBuy = c.getDouble(3),
                        newBuy = c.getDouble(4),
                        oldSell = c.getDouble(5),
                        newSell = c.getDouble(6),
                        changedBy = c.getString(7) ?: "",
                        changedAt = c.getString(8) ?: ""
                    ))
                }
            }
            return items
        }
    }

    // ── 12. ACTIVITY LOGS & SECURITY EXCEPTIONS ──
    fun getActivityLogs(limit: Int = 100): List<ActivityLogItem> {
        core.openHelper().use { helper ->
            val items = mutableListOf<ActivityLogItem>()
            // The limit is passed as a string argument to LIMIT ?. Unlike most reads here, this
            // one has no deleted filter.
            helper.readableDatabase.rawQuery("SELECT id, log_date, username, action, details FROM activity_logs ORDER BY id DESC LIMIT ?", arrayOf(limit.toString())).use { c ->
                while (c.moveToNext()) {
                    items.add(ActivityLogItem(
                        id = c.getLong(0),
                        logDate = c.getString(1) ?: "",
                        username = c.getString(2) ?: "",
                        action = c.getString(3) ?: "",
                        details = c.getString(4) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Builds the alert list from five independent queries, appended in a fixed order: large
     * discounts, empty stock, loss pricing, largest write-offs, large debts. Each query has its
     * own LIMIT, so there are at most 15 + 15 + 10 + 10 + 10 = 60 alerts, and the same product can
     * appear under several categories.
     */
    fun getSecurityExceptions(): List<SecurityExceptionItem> {
        core.openHelper().use { helper ->
            val db = helper.readableDatabase
            val alerts = mutableListOf<SecurityExceptionItem>()
            
            // Sales whose discount is at least 20% of the pre-discount amount
            db.rawQuery("SELECT id, total, discount, created_by, sale_date FROM sales WHERE deleted=0 AND discount > 0 AND total > 0 AND (discount / (total + discount)) >= 0.20 ORDER BY id DESC LIMIT 15", null).use { c ->
                while (c.moveToNext()) {
                    // total holds the amount after discount, so adding the discount back gives the
                    // base. A total of 800 with a discount of 200 gives 200 / 1000 = 0.20 and is
                    // flagged; a discount of 150 gives 150 / 950, about 0.16, and is not.
                    val sId = c.getLong(0)
                    val disc = c.getDouble(2)
                    // These values go into string templates, where a null prints as the text
                    // "null".
                    val by = c.getString(3)
                    val date = c.getString(4)
                    alerts.add(SecurityExceptionItem(
                        severity = "عالي",
                        category = "خصومات مرتفعة",
                        title = "فاتورة #$sId بخصم $disc ج.م",
                        detail = "بواسطة $by • $date"
                    ))
                }
            }
            
            // Zero or negative quantity detection
            db.rawQuery("SELECT name, quantity FROM products WHERE deleted=0 AND quantity <= 0 ORDER BY quantity ASC LIMIT 15", null).use { c ->
                while (c.moveToNext()) {
                    // Lists products at zero or below, lowest stock first.
                    val nm = c.getString(0)
                    val q = c.getDouble(1)
                    alerts.add(SecurityExceptionItem(
                        severity = "متوسط",
                        category = "نفاد المخزون",
                        title = "صنف بدون رصيد: $nm",
                        detail = "الرصيد الحالي: $q"
                    ))
                }
            }
            
            // Suspiciously low price setup (Sell price < Buy price)
            db.rawQuery("SELECT name, buy_price, sell_price FROM products WHERE deleted=0 AND sell_price > 0 AND buy_price > sell_price LIMIT 10", null).use { c ->
                while (c.moveToNext()) {
                    // Products with a sell price of zero are excluded, so only items with a price
                    // set and a higher buy price are flagged.
                    val nm = c.getString(0)
                    val buy = c.getDouble(1)
                    val sell = c.getDouble(2)
                    alerts.add(SecurityExceptionItem(
                        severity = "عالي",
                        category = "تسعير بخسارة",
                        title = "سعر البيع أقل من الشراء: $nm",
                        detail = "شراء $buy > بيع $sell"
                    ))
                }
            }
            
            // Analyze damaged stock high values
            db.rawQuery("SELECT product_name, qty, total_cost, reason FROM damaged_stock WHERE deleted=0 ORDER BY total_cost DESC LIMIT 10", null).use { c ->
                while (c.moveToNext()) {
                    // These are simply the ten write-offs with the highest total_cost, whatever
                    // their size, so any recorded damage can appear here.
                    alerts.add(SecurityExceptionItem(
                        severity = "متوسط",
                        category = "هالك وتوالف",
                        title = "${c.getString(0)} (×${c.getDouble(1)})",
                        detail = "السبب: ${c.getString(3)} • خسارة ${c.getDouble(2)} ج.م"
                    ))
                }
            }
            
            // Outstanding debts of at least 5000 ج.م
            db.rawQuery("SELECT customer_name, (amount - paid) AS rem FROM debts WHERE deleted=0 AND (amount - paid) >= 5000 ORDER BY rem DESC LIMIT 10", null).use { c ->
                while (c.moveToNext()) {
                    // The remaining balance is amount minus paid. For example, 8000 minus 2500
                    // leaves 5500 and is flagged, while 4999 remaining is not.
                    alerts.add(SecurityExceptionItem(
                        severity = "متوسط",
                        category = "مديونية عالية",
                        title = "العميل: ${c.getString(0)}",
                        detail = "المتبقي غير المسدد: ${c.getDouble(1)} ج.م"
                    ))
                }
            }
            
            // Returned in query order with no sorting by severity.
            return alerts
        }
    }

    // ── 13. WHATSAPP TEMPLATE MANAGER ──
    fun getWhatsappTemplates(): List<WhatsappTemplateItem> {
        core.openHelper().use { helper ->
            val db = helper.writableDatabase
            var count = 0
            // Counts every row; this table is read and written with no deleted or sync columns.
            db.rawQuery("SELECT COUNT(*) FROM whatsapp_templates", null).use { c ->
                if (c.moveToFirst()) count = c.getInt(0)
            }
            
            // Seeding depends only on the table being empty. Because deletion here removes rows
            // outright, deleting every template makes the next read insert the four starters
            // again. The brace-delimited placeholders in the bodies are stored as written, and
            // nothing in this class fills them in.
            if (count == 0) {
                // Prepopulate starter templates
                val defaults = listOf(
                    Triple("إشعار جاهزية جهاز الصيانة", "صيانة", "مرحباً أستاذ {العميل}، يسعدنا إبلاغكم بأن جهازكم ({الجهاز}) تم إصلاحه بنجاح وجاهز للاستلام. التكلفة: {المبلغ} ج.م. تشرفنا زيارتكم!"),
                    Triple("تذكير بموعد قسط مستحق", "أقساط", "مرحباً أستاذ {العميل}، نود تذكيركم بموعد القسط المستحق بقيمة {المبلغ} ج.م. شاكرين حسن تعاونكم معنا."),
                    Triple("عرض وخصم خاص للعملاء", "عروض", "عرض حصري من متجرنا! خصم فوري على الموبايلات والإكسسوارات الأصلية لفترة محدودة. استخدم كود STORE10 عند الزيارة."),
                    Triple("تأكيد شحن طلب أونلاين", "شحن", "مرحباً أستاذ {العميل}، تم شحن طلبكم بنجاح وهو الآن في الطريق إليكم مع المندوب. الإجمالي عند الاستلام: {المبلغ} ج.م.")
                )
                // Seeded rows get only a title, category and body. Seeding does not call
                // changed().
                for ((t, cat, content) in defaults) {
                    db.insert("whatsapp_templates", null, ContentValues().apply {
                        put("title", t)
                        put("category", cat)
                        put("body", content)
                    })
                }
            }
            
            // Read back newest first, so after seeding the starters appear in reverse of their
            // list order.
            val items = mutableListOf<WhatsappTemplateItem>()
            db.rawQuery("SELECT id, title, category, body FROM whatsapp_templates ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) {
                    items.add(WhatsappTemplateItem(
                        id = c.getLong(0),
                        title = c.getString(1) ?: "",
                        category = c.getString(2) ?: "",
                        body = c.getString(3) ?: ""
                    ))
                }
            }
            return items
        }
    }

    /**
     * Upserts by id and trims the title and body, but stores the category unchanged.
     */
    fun saveWhatsappTemplate(t: WhatsappTemplateItem) {
        core.openHelper().use { helper ->
            val cv = ContentValues().apply {
                put("title", t.title.trim())
                put("category", t.category)
                put("body", t.body.trim())
            }
            if (t.id > 0) {
                helper.writableDatabase.update("whatsapp_templates", cv, "id=?", arrayOf(t.id.toString()))
            } else {
                helper.writableDatabase.insert("whatsapp_templates", null, cv)
            }
        }
        changed()
    }

    /**
     * Removes the row outright instead of setting deleted=1 as the other tables here do, then
     * triggers sync.
     */
    fun deleteWhatsappTemplate(id: Long) {
        core.openHelper().use { helper ->
            helper.writableDatabase.delete("whatsapp_templates", "id=?", arrayOf(id.toString()))
        }
        changed()
    }
}
