/*
 * Runs two-way sync between a per-tenant SQLite database and the cloud server, plus the session
 * preferences that drive it. syncActiveTenantOnce is the core: under a single Mutex it collects
 * rows flagged dirty from every table in tableSpecs, sends queued table clears, pushes the batch,
 * clears the dirty flags, then pulls server changes since the stored last_pull mark and applies
 * them through upsertPulledRow inside one transaction. The public entry points launch or await
 * that work on an IO scope, or on package-level functions of the same names, with debouncing and a
 * polling loop tracked in pollingJob and debounceJob. Progress and outcome are published through
 * syncState, and dataChangedTick is bumped whenever pulled or reset data should make screens
 * reload.
 */
package com.fenlalor.storesystem.sync

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.local.TenantSqliteHelper
import com.fenlalor.storesystem.data.model.SyncStatusState
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.ServerHealthResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton coordinating push/pull sync between the local tenant database
 * and the cloud server.
 *
 * A single Mutex prevents concurrent runs from clobbering each other.
 */
object SyncCoordinator {

    /**
     * Maps one server payload key to a local table, which can differ (vodafone_transactions is
     * stored in vodafone, stock_audits in audits). cols lists the synced data columns; sync_uid,
     * deleted and updated_at are handled separately by push and pull. Each fkPairs entry names a
     * local id column, the column carrying the referenced row's sync_uid, and the table to look
     * that uid up in.
     */
    private data class SyncTableDef(
        val remoteKey: String,
        val sqliteTable: String,
        val cols: List<String>,
        // (local column with local id ref, remote column with uid ref, target sqlite table)
        val fkPairs: List<Triple<String, String, String>> = emptyList()
    )

    /**
     * Order matters on pull: rows are applied table by table in this order, and every fkPairs
     * target appears earlier in the list than the table that references it, so parents pulled in
     * the same run already exist when their children resolve local ids.
     */
    private val tableSpecs: List<SyncTableDef> = listOf(
        SyncTableDef("store_settings", "store_settings", listOf("setting_key", "setting_value")),
        SyncTableDef("customers", "customers", listOf("name", "phone", "address", "national_id", "balance", "credit_limit", "points", "notes", "is_active")),
        SyncTableDef("suppliers", "suppliers", listOf("name", "phone", "address", "balance", "is_active")),
        SyncTableDef("wallet_lines", "wallet_lines", listOf("line_name", "provider", "phone_number", "current_balance", "daily_limit", "monthly_limit", "is_active", "notes", "created_date")),
        SyncTableDef("products", "products", listOf("name", "barcode", "imei", "buy_price", "sell_price", "half_wholesale_price", "wholesale_price", "quantity", "min_stock", "category")),
        SyncTableDef("computer_accessories", "computer_accessories", listOf("accessory_name", "category", "buy_price", "sell_price", "quantity")),
        SyncTableDef("designers", "designers", listOf("designer_name", "specialty", "phone", "email")),
        SyncTableDef("promo_codes", "promo_codes", listOf("code", "disc_type", "disc_value", "min_total", "is_active", "uses")),
        SyncTableDef("employees", "employees", listOf("emp_name", "emp_code", "username", "phone", "role", "cashier_permissions", "maintenance_permissions", "salary", "comm_rate", "is_active", "work_start_time", "email", "address", "national_id", "department", "notes")),
        SyncTableDef("shifts", "shifts", listOf("start_cash", "start_time", "is_open", "user_id", "employee_id", "employee_name", "employee_code", "end_cash", "end_time", "total_sales", "cash_sales", "visa_sales", "vodafone_sales", "credit_sales", "difference")),
        SyncTableDef("sales", "sales", listOf("sale_date", "total", "discount", "product_name", "product_price", "buy_cost", "quantity", "payment_method", "cash_received", "cash_change", "customer_id", "notes", "promo_code", "points_used", "points_earned", "split_details", "created_by", "employee_name", "employee_code")),
        SyncTableDef("sale_details", "sale_details", listOf("sale_id", "sale_sync_uid", "product_id", "product_sync_uid", "product_name", "quantity", "price", "buy_price", "total_price"), fkPairs = listOf(Triple("sale_id", "sale_sync_uid", "sales"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("vodafone_transactions", "vodafone", listOf("phone", "trans_type", "amount", "commission", "wallet_provider", "line_id", "line_sync_uid", "wallet_line_phone", "trans_date", "created_by"), fkPairs = listOf(Triple("line_id", "line_sync_uid", "wallet_lines"))),
        SyncTableDef("safe_transactions", "safe_transactions", listOf("trans_date", "trans_type", "category", "amount", "notes", "created_by")),
        SyncTableDef("maintenance", "maintenance", listOf("customer_name", "phone", "device_model", "fault", "cost", "status", "received_date", "delivered_date", "imei", "technician_name", "technician_phone", "expected_date", "priority", "parts_cost", "tech_commission", "checklist_text", "warranty_days", "spare_parts_notes")),
        SyncTableDef("laptop_maintenance", "laptop_maintenance", listOf("customer_name", "phone_number", "device_model", "fault", "status", "cost", "entry_date", "delivered_date", "technician_name")),
        SyncTableDef("software_records", "software_records", listOf("customer_name", "device_model", "software_type", "cost", "status", "operation_date")),
        SyncTableDef("expenses", "expenses", listOf("expense_date", "category", "amount", "notes", "created_by")),
        SyncTableDef("debts", "debts", listOf("customer_name", "amount", "paid", "debt_date", "notes")),
        SyncTableDef("debt_payments", "debt_payments", listOf("debt_id", "debt_sync_uid", "amount", "pay_date", "notes", "created_by"), fkPairs = listOf(Triple("debt_id", "debt_sync_uid", "debts"))),
        SyncTableDef("installments", "installments", listOf("sale_id", "sale_sync_uid", "customer_id", "customer_sync_uid", "total", "down_payment", "num_installments", "monthly_amount", "start_date", "status", "notes", "guarantor_name", "guarantor_phone", "guarantor_nid", "created_by"), fkPairs = listOf(Triple("sale_id", "sale_sync_uid", "sales"), Triple("customer_id", "customer_sync_uid", "customers"))),
        SyncTableDef("installment_payments", "installment_payments", listOf("inst_id", "inst_sync_uid", "due_date", "amount", "paid_amount", "paid_date", "status", "notes"), fkPairs = listOf(Triple("inst_id", "inst_sync_uid", "installments"))),
        SyncTableDef("services", "services", listOf("service_type", "target_number", "amount", "commission", "total", "service_date", "created_by")),
        SyncTableDef("purchases", "purchases", listOf("supplier_id", "supplier_sync_uid", "purchase_date", "total", "paid", "notes", "status", "created_by"), fkPairs = listOf(Triple("supplier_id", "supplier_sync_uid", "suppliers"))),
        SyncTableDef("purchase_items", "purchase_items", listOf("purchase_id", "purchase_sync_uid", "product_id", "product_sync_uid", "product_name", "quantity", "buy_price"), fkPairs = listOf(Triple("purchase_id", "purchase_sync_uid", "purchases"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("supplier_payments", "supplier_payments", listOf("supplier_id", "supplier_sync_uid", "amount", "pay_date", "notes", "created_by"), fkPairs = listOf(Triple("supplier_id", "supplier_sync_uid", "suppliers"))),
        SyncTableDef("used_devices", "used_devices", listOf("buy_date", "seller_name", "seller_phone", "national_id", "device_model", "imei", "device_condition", "details", "buy_price", "sell_price", "pay_mode", "product_id", "product_sync_uid", "status", "notes", "created_by"), fkPairs = listOf(Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("product_serials", "product_serials", listOf("product_id", "product_sync_uid", "serial_number", "status", "sale_id", "sale_sync_uid", "customer_id", "customer_sync_uid", "warranty_months", "sold_at", "warranty_end", "notes"), fkPairs = listOf(Triple("product_id", "product_sync_uid", "products"), Triple("sale_id", "sale_sync_uid", "sales"), Triple("customer_id", "customer_sync_uid", "customers"))),
        SyncTableDef("sales_returns", "sales_returns", listOf("return_date", "customer_name", "refund_type", "total", "notes", "created_by", "original_sale_id", "original_sale_sync_uid"), fkPairs = listOf(Triple("original_sale_id", "original_sale_sync_uid", "sales"))),
        SyncTableDef("sales_return_items", "sales_return_items", listOf("return_id", "return_sync_uid", "product_id", "product_sync_uid", "product_name", "quantity", "price", "total"), fkPairs = listOf(Triple("return_id", "return_sync_uid", "sales_returns"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("daily_closing", "daily_closing", listOf("closing_date", "safe_amount", "cash_amount", "machine_amount", "total_actual", "total_expected", "diff_amount", "notes", "created_by")),
        SyncTableDef("attendance", "attendance", listOf("emp_id", "emp_sync_uid", "in_time", "out_time", "notes", "is_late", "late_minutes", "shift_id", "location"), fkPairs = listOf(Triple("emp_id", "emp_sync_uid", "employees"))),
        SyncTableDef("payroll_vouchers", "payroll_vouchers", listOf("emp_id", "emp_sync_uid", "emp_name", "pay_month", "basic_salary", "absent_days", "deductions", "bonus", "net_pay", "pay_date", "notes", "created_by"), fkPairs = listOf(Triple("emp_id", "emp_sync_uid", "employees"))),
        SyncTableDef("employee_advances", "employee_advances", listOf("emp_id", "emp_sync_uid", "emp_name", "adv_type", "amount", "adv_date", "notes", "is_settled", "settled_voucher_id", "created_by"), fkPairs = listOf(Triple("emp_id", "emp_sync_uid", "employees"))),
        SyncTableDef("stock_audits", "audits", listOf("audit_date", "finalized", "notes", "created_by")),
        SyncTableDef("stock_audit_items", "audit_items", listOf("audit_id", "audit_sync_uid", "product_id", "product_sync_uid", "system_qty", "actual_qty"), fkPairs = listOf(Triple("audit_id", "audit_sync_uid", "audits"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("branches", "branches", listOf("branch_code", "branch_name", "phone", "address", "manager_name", "is_main", "is_active", "notes")),
        SyncTableDef("branch_stock", "branch_stock", listOf("branch_id", "branch_sync_uid", "product_id", "product_sync_uid", "product_name", "quantity", "min_stock"), fkPairs = listOf(Triple("branch_id", "branch_sync_uid", "branches"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("stock_transfers", "stock_transfers", listOf("transfer_no", "from_branch_id", "from_branch_sync_uid", "to_branch_id", "to_branch_sync_uid", "product_id", "product_sync_uid", "product_name", "quantity", "transfer_date", "status", "notes", "created_by"), fkPairs = listOf(Triple("from_branch_id", "from_branch_sync_uid", "branches"), Triple("to_branch_id", "to_branch_sync_uid", "branches"), Triple("product_id", "product_sync_uid", "products"))),
        SyncTableDef("delivery_orders", "delivery_orders", listOf("order_no", "customer_name", "phone", "address", "city", "items_summary", "courier_name", "tracking_no", "subtotal", "shipping_fee", "total", "status", "order_date", "delivered_date", "notes", "created_by", "current_location", "courier_phone", "eta_date", "courier_commission", "delivered_by_courier")),
        SyncTableDef("product_bundles", "product_bundles", listOf("bundle_name", "items_desc", "regular_price", "bundle_price", "is_active", "notes")),
        SyncTableDef("rma_claims", "rma_claims", listOf("claim_no", "customer_name", "phone", "device_model", "serial_imei", "vendor_name", "issue_desc", "status", "claim_date", "resolved_date", "resolution_notes", "cost")),
        SyncTableDef("treasuries", "treasuries", listOf("name", "treasury_type", "balance", "account_no", "is_active", "notes")),
        SyncTableDef("treasury_transfers", "treasury_transfers", listOf("from_id", "from_name", "to_id", "to_name", "amount", "trans_date", "notes", "created_by")),
        SyncTableDef("damaged_stock", "damaged_stock", listOf("product_id", "product_name", "qty", "unit_cost", "total_cost", "reason", "notes", "created_by", "created_at")),
        SyncTableDef("price_history", "price_history", listOf("product_id", "product_name", "old_buy", "new_buy", "old_sell", "new_sell", "changed_by", "changed_at")),
        SyncTableDef("commission_payouts", "commission_payouts", listOf("emp_id", "emp_name", "period_label", "sales_comm", "maint_comm", "total_paid", "pay_date", "notes"))
    )

    /**
     * Serializes syncActiveTenantOnce so only one push/pull runs at a time; later callers wait and
     * then re-check the session.
     */
    private val mutex = Mutex()
    /**
     * Internal so package-level sync helpers can reuse the same client.
     */
    internal val client = FenlalorCloudClient()
    /**
     * Backing state for syncState; written on start, success and failure of each sync run.
     */
    private val _syncState = MutableStateFlow(SyncStatusState())

    /** Current sync status for the UI. */
    val syncState: StateFlow<SyncStatusState> = _syncState

    /**
     * Mutable health result, internal to the package; the UI reads it through the read-only
     * serverHealth view.
     */
    internal val _serverHealth = MutableStateFlow<ServerHealthResult?>(null)

    /** Result of the last server health check. */
    val serverHealth: StateFlow<ServerHealthResult?> = _serverHealth

    /** Incremented whenever local data changes; observers reload on change. */
    private val _dataChangedTick = MutableStateFlow(0L)
    /**
     * Observers reload when this changes; only increasing values are written, so each notification
     * differs from the last and the StateFlow emits it.
     */
    val dataChangedTick: StateFlow<Long> = _dataChangedTick

    /**
     * SupervisorJob keeps one failed child coroutine (polling, debounce, one-shot sync) from
     * cancelling the others; all of them run on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handle for the polling loop, used to avoid starting a second loop and to cancel it.
     */
    private var pollingJob: Job? = null
    /**
     * Handle for the pending debounced sync, replaced on every scheduleDebouncedSync call.
     */
    private var debounceJob: Job? = null

    /**
     * Increments the tick; StateFlow skips equal values, so the increment is what makes observers
     * see a change.
     */
    fun notifyLocalDataChanged() {
        _dataChangedTick.value = _dataChangedTick.value + 1L
    }

    // --------- public entry points ---------

    /** Launch the foreground polling loop. Safe to call repeatedly. */
    fun startForegroundLoop(context: Context) {
        // An active loop is kept as is, so repeated calls start at most one loop.
        if (pollingJob?.isActive == true) return
        // The application context is kept instead of the caller's, since the loop outlives the
        // calling screen.
        val app = context.applicationContext
        // Delegates to the package-level startForegroundLoop overload that takes this coroutine
        // scope and the context.
        pollingJob = scope.launch { startForegroundLoop(this, app) }
    }

    /** Stops the foreground loop and any pending debounced sync. */
    fun stopForegroundLoop() {
        // Cancelling and nulling both jobs lets a later startForegroundLoop launch a fresh loop.
        pollingJob?.cancel()
        pollingJob = null
        debounceJob?.cancel()
        debounceJob = null
    }

    /** Reset all in-memory sync state so a different tenant/user doesn't see stale status. */
    fun resetForLogout() {
        // Stops background work first so no in-flight loop iteration republishes the old tenant's
        // status after the reset.
        stopForegroundLoop()
        // Replaces the state with a default SyncStatusState rather than copying, dropping error
        // text, counts and times.
        _syncState.value = SyncStatusState()
        // Forces screens observing dataChangedTick to reload for the new session.
        notifyLocalDataChanged()
    }

    /** One-shot sync immediately. Fire-and-forget. */
    fun triggerImmediateSync(context: Context) {
        // Uses the application context because the launched sync may finish after the caller is
        // gone.
        val app = context.applicationContext
        // Fully qualified to call the package-level function rather than recursing into this
        // method.
        scope.launch { com.fenlalor.storesystem.sync.triggerImmediateSync(app) }
    }

    /**
     * Runs a sync and awaits completion so the UI can show the outcome.
     * Returns (ok, user-facing message). Does not use the debounce delay.
     */
    suspend fun syncNowWithFeedback(context: Context): Pair<Boolean, String> {
        // Local or token-less sessions return a fixed message without touching the network.
        val s = loadSavedSession(context)
        if (!s.isCloud || s.token.isBlank()) {
            return false to "التطبيق يعمل حالياً في الوضع المحلي (بدون اتصال سحابي)"
        }
        // Runs the package-level syncNowWithFeedbackOk on IO and awaits it; the message below is
        // built from syncState as that run left it.
        val ok = withContext(Dispatchers.IO) { syncNowWithFeedbackOk(context) }
        val state = _syncState.value
        val host = FenlalorCloudClient.normalizeBaseUrl(s.baseUrl).removePrefix("https://")
        // The success text includes the status text set by the run, such as the pushed and pulled
        // counts.
        return if (ok) {
            true to "تمت المزامنة مع $host بنجاح (${state.statusText})"
        } else {
            // Falls back to the status text when no error detail was recorded.
            val detail = state.lastErrorDetail.ifBlank { state.statusText }
            false to "تعذر المزامنة مع $host: $detail"
        }
    }

    /** Checks the server health and publishes the result to [serverHealth]. */
    suspend fun checkServerHealth(context: Context): ServerHealthResult =
        withContext(Dispatchers.IO) { com.fenlalor.storesystem.sync.checkServerHealth(context) }


    /**
     * Schedule a sync after a short debounce. If a new local change is detected
     * before the delay elapses, the timer resets.
     */
    fun scheduleDebouncedSync(context: Context, delayMs: Long = 450L) {
        // The application context is captured because the delayed job runs after the caller
        // returns.
        val app = context.applicationContext
        // Cancelling the previous job restarts the timer: two calls 200 ms apart with the default
        // 450 ms delay give one sync about 450 ms after the second call.
        debounceJob?.cancel()
        // The launched call resolves to the package-level scheduleDebouncedSync(delayMs, context)
        // overload, which does the waiting.
        debounceJob = scope.launch { scheduleDebouncedSync(delayMs, app) }
    }

    /**
     * Sums dirty = 1 rows over all tableSpecs tables; a table that fails to query, such as one
     * missing locally, adds nothing, so the result is 0 when nothing can be read.
     */
    private fun countAllDirty(db: SQLiteDatabase): Int {
        var total = 0
        for (t in tableSpecs) {
            try {
                db.rawQuery("SELECT COUNT(*) FROM ${t.sqliteTable} WHERE dirty = 1", null).use { c ->
                    if (c.moveToFirst()) total += c.getInt(0)
                }
            } catch (_: Exception) {
                // skip tables that can't be queried
            }
        }
        // Used before the push to report pending rows if the run fails, and after the pull for the
        // final count.
        return total
    }

    /** Quick reachability test for diagnostics. */
    suspend fun pingServer(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Delegates to the package-level pingServer on the IO dispatcher.
        com.fenlalor.storesystem.sync.pingServer(context)
    }

    /** Sync connection diagnostic text for the settings screen. */
    suspend fun diagnoseSyncConnection(context: Context): String = withContext(Dispatchers.IO) {
        // Delegates to the package-level diagnoseSyncConnection on the IO dispatcher.
        com.fenlalor.storesystem.sync.diagnoseSyncConnection(context)
    }

    // --------- session preference helpers ---------

    fun loadSavedSession(context: Context): UserSessionState {
        // Fallback used when no baseUrl was ever saved or it reads as null.
        val defaultUrl = "https://store-sync.example"
        // Same preference file and keys as saveSession; the two must stay in step.
        val p = context.getSharedPreferences("fenlalor_session", Context.MODE_PRIVATE)
        // Each read is wrapped so a value stored under the wrong type, which makes
        // SharedPreferences getters throw ClassCastException, yields the default instead of
        // failing.
        val loggedIn = runCatching { p.getBoolean("isLoggedIn", false) }.getOrDefault(false)
        val rawUrl = runCatching { p.getString("baseUrl", defaultUrl) }.getOrNull() ?: defaultUrl
        // Stored URLs pass through normalizeBaseUrl so callers compare and use one form.
        val baseUrl = FenlalorCloudClient.normalizeBaseUrl(rawUrl)
        // persist the normalized form so later reads agree
        if (baseUrl != rawUrl) {
            // apply() writes asynchronously; the normalized value is returned right away
            // regardless.
            runCatching { p.edit().putString("baseUrl", baseUrl).apply() }
        }
        val cloud = runCatching { p.getBoolean("isCloud", false) }.getOrDefault(false)
        // A tenantId of 0 means none saved; it is passed on unchanged.
        val tenantId = runCatching { p.getInt("tenantId", 0) }.getOrDefault(0)
        val username = runCatching { p.getString("username", "") }.getOrNull() ?: ""
        val displayName = runCatching { p.getString("displayName", "") }.getOrNull() ?: ""
        val email = runCatching { p.getString("email", "") }.getOrNull() ?: ""
        // A missing role defaults to admin.
        val role = runCatching { p.getString("role", "admin") }.getOrNull() ?: "admin"
        val token = runCatching { p.getString("token", "") }.getOrNull() ?: ""
        // SharedPreferences has no double type, so balance is kept as the raw long bits of the
        // Double; the 0L default decodes to 0.0.
        val balance = Double.fromBits(runCatching { p.getLong("balanceBits", 0L) }.getOrDefault(0L))
        // Arguments are positional and must follow the UserSessionState constructor order.
        return UserSessionState(loggedIn, cloud, tenantId, username, displayName, email, role, token, balance, baseUrl)
    }

    /**
     * Writes every session field under the keys loadSavedSession reads.
     */
    fun saveSession(context: Context, s: UserSessionState) {
        // Normalizes before saving so the stored URL already matches what loadSavedSession would
        // produce.
        val baseUrl = FenlalorCloudClient.normalizeBaseUrl(s.baseUrl)
        val editor = context.getSharedPreferences("fenlalor_session", Context.MODE_PRIVATE).edit()
        editor.putBoolean("isLoggedIn", s.isLoggedIn)
        editor.putBoolean("isCloud", s.isCloud)
        editor.putInt("tenantId", s.tenantId)
        editor.putString("username", s.username)
        editor.putString("displayName", s.displayName)
        editor.putString("email", s.email)
        editor.putString("role", s.role)
        editor.putString("token", s.token)
        // Mirrors the bit encoding read back with Double.fromBits.
        editor.putLong("balanceBits", s.balance.toRawBits())
        editor.putString("baseUrl", baseUrl)
        // apply() persists in the background; an immediate loadSavedSession reads the in-memory
        // values.
        editor.apply()
    }

    /** Pushes dirty rows, then pulls server changes for the active cloud tenant. */
    suspend fun syncActiveTenantOnce(context: Context): Boolean {
        // Quick exit without waiting on the mutex when the session cannot sync.
        val initial = loadSavedSession(context)
        if (!initial.isLoggedIn || !initial.isCloud || initial.token.isBlank()) return false
        // Returns whatever the locked block produces: true on a full push and pull, false when
        // skipped or failed.
        return mutex.withLock {
            // the session may have changed while waiting for the lock
            val s = loadSavedSession(context)
            // Compares tenantId with the pre-lock snapshot so a logout or tenant switch during the
            // wait skips the run instead of syncing the wrong database.
            if (!s.isLoggedIn || !s.isCloud || s.token.isBlank() || s.tenantId != initial.tenantId) {
                return@withLock false
            }
            // Normalized again so every request in this run uses the same URL form.
            val baseUrl = FenlalorCloudClient.normalizeBaseUrl(s.baseUrl)
            // Publishes the in-progress status text before any database or network work so
            // observers of syncState see the run start.
            _syncState.value = _syncState.value.copy(true, "جاري المزامنة...", false)
            // Declared outside the try so the failure handler can report how many rows were still
            // waiting.
            var pending = 0
            try {
                // The database file is chosen from the cloud flag, tenant id and username, so each
                // account syncs its own file.
                val helper = TenantSqliteHelper(context, TenantSqliteHelper.dbFileNameFor(true, s.tenantId, s.username))
                val db = helper.writableDatabase
                pending = 0
                var pushed = 0
                var pulled = 0
                try {
                    // Counted before any network call so a failure at any later step can report a
                    // pending count.
                    pending = countAllDirty(db)

                    // collect dirty rows per table
                    val payload = JSONObject()
                    // Records, per local table, each pushed row's sync_uid with the updated_at it
                    // had when read; insertion order is kept so flags are cleared table by table.
                    val pushedUids = LinkedHashMap<String, List<Pair<String, String?>>>()
                    for (t in tableSpecs) {
                        try {
                            val rows = JSONArray()
                            val uids = ArrayList<Pair<String, String?>>()
                            // Reads whole rows; only cols plus the three sync fields are sent.
                            db.rawQuery("SELECT * FROM ${t.sqliteTable} WHERE dirty = 1", null).use { c ->
                                while (c.moveToNext()) {
                                    val obj = JSONObject()
                                    // A row with a null sync_uid throws here, and the catch below
                                    // then skips this table's whole batch for the run.
                                    val uid = c.getString(c.getColumnIndexOrThrow("sync_uid"))!!
                                    val rowUpdatedAt = c.getString(c.getColumnIndexOrThrow("updated_at"))
                                    // updated_at is kept so the flag reset after the push can tell
                                    // whether the row changed in the meantime.
                                    uids.add(uid to rowUpdatedAt)
                                    obj.put("sync_uid", uid)
                                    obj.put("deleted", c.getInt(c.getColumnIndexOrThrow("deleted")))
                                    obj.put("updated_at", rowUpdatedAt)
                                    for (col in t.cols) {
                                        val idx = c.getColumnIndex(col)
                                        // Columns missing from the local table are left out of the
                                        // row instead of failing.
                                        if (idx >= 0) {
                                            // Android cursor types: 1 integer, 2 float, 3 string;
                                            // null and blob values are sent as an empty string.
                                            when (c.getType(idx)) {
                                                1 -> obj.put(col, c.getLong(idx))
                                                2 -> obj.put(col, c.getDouble(idx))
                                                3 -> obj.put(col, c.getString(idx))
                                                else -> obj.put(col, "")
                                            }
                                        }
                                    }
                                    rows.put(obj)
                                }
                            }
                            // Tables with no dirty rows add no key to the payload and no entry to
                            // pushedUids.
                            if (rows.length() > 0) {
                                payload.put(t.remoteKey, rows)
                                pushedUids[t.sqliteTable] = uids
                            }
                        } catch (_: Exception) {
                            // skip tables that can't be read
                        }
                    }

                    // table clears queued while offline
                    val pendingClears = ArrayList<String>()
                    // Table clears made while offline are queued in sync_meta under pending_clear:
                    // plus the remote key.
                    db.rawQuery("SELECT k, v FROM sync_meta WHERE k LIKE 'pending_clear:%'", null).use { c ->
                        while (c.moveToNext()) {
                            pendingClears.add(c.getString(0).removePrefix("pending_clear:"))
                        }
                    }
                    for (remoteKey in pendingClears) {
                        // The queue entry is deleted only when the server answers ok, so a refused
                        // clear is retried on the next run; clears are sent before the push.
                        if (client.clearTable(baseUrl, s.token, remoteKey).optBoolean("ok", false)) {
                            db.delete("sync_meta", "k = ?", arrayOf("pending_clear:$remoteKey"))
                        }
                    }

                    // push
                    if (payload.length() > 0) {
                        // All dirty rows go in one request; a non-ok answer throws and leaves
                        // every dirty flag set for the next run.
                        val res = client.syncPushBatch(baseUrl, s.token, payload)
                        if (!res.optBoolean("ok", false)) {
                            throw IllegalStateException(res.optString("error", "فشل الرفع للسيرفر"))
                        }
                        // The applied count comes from the server's answer, not from the number of
                        // rows sent.
                        pushed = res.optInt("applied", 0)
                        // Flag resets run in one transaction so they are applied together or not
                        // at all.
                        db.beginTransaction()
                        try {
                            for ((table, uids) in pushedUids) {
                                for ((uid, rowUpdatedAt) in uids) {
                                    // The row is marked clean only if updated_at still equals the
                                    // pushed value; IS also matches NULL. An edit saved during the
                                    // push changes updated_at, so that row stays dirty and is
                                    // pushed next time.
                                    db.execSQL("UPDATE $table SET dirty = 0 WHERE sync_uid = ? AND updated_at IS ?", arrayOf<Any?>(uid, rowUpdatedAt))
                                }
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                    }

                    // pull changes since the last pull
                    val since = db.rawQuery("SELECT v FROM sync_meta WHERE k = 'last_pull'", null).use { c ->
                        if (c.moveToFirst()) {
                            val v = c.getString(0).trim()
                            // Blank or earlier-than-2000 marks (compared as strings, e.g.
                            // 1999-12-31 10:00:00) fall back to 2000-01-01 00:00:00, which asks
                            // for everything.
                            if (v.isBlank() || v < "2000-01-01") "2000-01-01 00:00:00" else v
                        } else {
                            "2000-01-01 00:00:00"
                        }
                    }
                    // A non-ok pull throws before anything local is changed, and last_pull stays
                    // as it was.
                    val pull = client.syncPullAll(baseUrl, s.token, since)
                    if (!pull.optBoolean("ok", false)) {
                        throw IllegalStateException(pull.optString("error", "فشل جلب التحديثات"))
                    }
                    // Clears, row upserts and the new last_pull commit as one unit, so a failure
                    // rolls them all back and the same window is pulled again.
                    db.beginTransaction()
                    try {
                        val cleared = pull.optJSONObject("cleared_tables")
                        if (cleared != null) {
                            val keys = cleared.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // The server reports when each table was cleared; remote keys not
                                // in tableSpecs or with a blank time are ignored.
                                val clearedAt = cleared.optString(key, "")
                                val t = tableSpecs.firstOrNull { it.remoteKey == key }
                                if (t != null && clearedAt.isNotBlank()) {
                                    // Only clean rows not updated after the clear time are
                                    // removed; dirty local rows survive to be pushed. The
                                    // comparison is on updated_at strings.
                                    db.delete(t.sqliteTable, "dirty = 0 AND updated_at <= ?", arrayOf(clearedAt))
                                }
                            }
                        }
                        val tables = pull.optJSONObject("tables")
                        if (tables != null) {
                            for (t in tableSpecs) {
                                // Tables absent from the pull answer are skipped.
                                val rows = tables.optJSONArray(t.remoteKey) ?: continue
                                for (i in 0 until rows.length()) {
                                    val row = rows.optJSONObject(i) ?: continue
                                    // A row that fails to apply is dropped on its own without
                                    // aborting the pull, and is not counted.
                                    runCatching { pulled += upsertPulledRow(db, t, row) }
                                }
                            }
                        }
                        val serverTime = pull.optString("server_time", "")
                        if (serverTime.isNotBlank()) {
                            // The new mark is the server's clock, not the device's; without
                            // server_time the old mark is kept and the same window is pulled next
                            // run.
                            db.execSQL("INSERT OR REPLACE INTO sync_meta (k, v) VALUES ('last_pull', ?)", arrayOf(serverTime))
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                    // Recounted after the pull, so rows edited during the push or kept by
                    // local-wins are reported as pending.
                    pending = countAllDirty(db)
                } finally {
                    // The helper is closed even when push or pull throws.
                    helper.close()
                }

                // Only a pull that wrote or deleted rows triggers a reload.
                if (pulled > 0) notifyLocalDataChanged()

                // The account licence is queried only while the local check reports unlicensed;
                // errors here are swallowed so they never fail the sync.
                if (!LicenseTrialManager.evaluate(context).isLicensed) {
                    runCatching {
                        val lic = client.checkAccountLicenseStatus(baseUrl, s.token)
                        if (lic.ok) {
                            // Chooses the server username, else the session username, else the
                            // session email.
                            val user = lic.username.ifBlank { s.username.ifBlank { s.email } }
                            LicenseTrialManager.saveAccountCloudActivation(
                                context,
                                user,
                                lic.planType,
                                lic.serialMasked,
                                lic.source.ifBlank { "desktop_sync" },
                                lic.activatedAt,
                                lic.endDate
                            )
                        }
                    }
                }

                // Locale.US keeps the time digits in Western form whatever the device locale.
                val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                // The short in-sync text is used when nothing moved; otherwise counts are shown,
                // e.g. 3 pushed and 5 pulled gives ⬆3 ⬇5.
                val status = if (pushed <= 0 && pulled <= 0) {
                    "متزامن مع السيرفر ✓"
                } else {
                    "متزامن ✓ (⬆$pushed ⬇$pulled)"
                }
                // The fourth argument records this run's time; the failure path keeps it through
                // component4().
                _syncState.value = SyncStatusState(false, status, false, time, pending, "")
                true
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of being
                // reported as a sync failure.
                throw e
            } catch (e: Throwable) {
                // Exceptions thrown above with server error text supply the message; a blank or
                // missing message falls back to a generic connection error.
                val message = e.message?.takeIf { it.isNotBlank() } ?: "تعذر الاتصال بالسيرفر"
                // For example pending 3 appends the count with the waiting-to-upload text to the
                // failure status.
                val suffix = if (pending > 0) " ($pending بانتظار الرفع)" else ""
                val current = _syncState.value
                // Copies the previous last-success time so the UI still shows when the last good
                // sync happened.
                _syncState.value = current.copy(false, "فشل المزامنة$suffix", true, current.component4(), pending, message)
                false
            }
        }
    }

    /** Applies one pulled row locally; returns 1 if the row was written or deleted. */
    private fun upsertPulledRow(db: SQLiteDatabase, spec: SyncTableDef, row: JSONObject): Int {
        // Rows without a sync_uid cannot be matched locally and are ignored.
        val uid = row.optString("sync_uid", "").trim()
        if (uid.isBlank()) return 0
        val deleted = row.optInt("deleted", 0)
        val updatedAt = row.optString("updated_at", "")
        var localDirty = 0
        var exists = false
        // Looks up the local copy only to learn whether it exists and is dirty.
        db.rawQuery("SELECT dirty, updated_at FROM ${spec.sqliteTable} WHERE sync_uid = ? LIMIT 1", arrayOf(uid)).use { c ->
            if (c.moveToFirst()) {
                localDirty = c.getInt(0)
                exists = true
            }
        }
        // unsynced local edits win over the pulled version
        if (exists && localDirty == 1) return 0
        // Server deletions remove the local row outright; a deletion for a row not held locally
        // changes nothing and counts 0.
        if (deleted == 1) {
            if (exists) {
                db.delete(spec.sqliteTable, "sync_uid = ?", arrayOf(uid))
                return 1
            }
            return 0
        }
        // map referenced sync uids to local ids
        val localIds = LinkedHashMap<String, Long>()
        // For each reference, finds the local id of the row whose sync_uid the server sent; an
        // unmatched or blank uid adds no entry, and that id column then takes whatever value the
        // row carries for it, or is left out.
        for ((localCol, uidCol, targetTable) in spec.fkPairs) {
            val refUid = row.optString(uidCol, "").trim()
            if (refUid.isNotBlank()) {
                db.rawQuery("SELECT id FROM $targetTable WHERE sync_uid = ? LIMIT 1", arrayOf(refUid)).use { c ->
                    if (c.moveToFirst()) localIds[localCol] = c.getLong(0)
                }
            }
        }
        // Written rows are marked clean and not deleted, with the server's updated_at, so they are
        // not pushed back.
        val values = ContentValues()
        values.put("sync_uid", uid)
        values.put("deleted", 0)
        values.put("updated_at", updatedAt)
        values.put("dirty", 0)
        for (col in spec.cols) {
            // A resolved local id replaces the server value for that column.
            val localId = localIds[col]
            if (localId != null) {
                values.put(col, localId)
                continue
            }
            val v = row.opt(col)
            // Null or absent values are left out, so an update keeps the existing column value and
            // an insert uses the column default.
            if (v == null || v == JSONObject.NULL) continue
            // Numbers are written as doubles and booleans as 1 or 0; everything else is stored as
            // its string form.
            when (v) {
                is Number -> values.put(col, v.toDouble())
                is Boolean -> values.put(col, if (v) 1 else 0)
                else -> values.put(col, v.toString())
            }
        }
        if (exists) {
            // Existing rows are updated in place by sync_uid, keeping their local id.
            db.update(spec.sqliteTable, values, "sync_uid = ?", arrayOf(uid))
        } else {
            // New rows are inserted; CONFLICT_REPLACE replaces any row that clashes on a unique
            // constraint.
            db.insertWithOnConflict(spec.sqliteTable, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Returns 1 for any write, adding to the pulled count in syncActiveTenantOnce.
        return 1
    }

}
