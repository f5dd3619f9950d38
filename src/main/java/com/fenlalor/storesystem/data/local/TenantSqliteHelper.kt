/*
 * Creates and keeps current the SQLite file that holds one store account's records: a fixed file
 * for local mode, or one file per cloud account, named by dbFileNameFor from the tenant id or a
 * username hash. SQLiteOpenHelper drives the flow: onConfigure turns on write-ahead logging, and
 * onCreate builds every table with CREATE TABLE IF NOT EXISTS. onUpgrade, or the first writable
 * onOpen of a path, calls ensureSchemaUpToDate, which replays onCreate and then adds later columns
 * by ALTER TABLE, ignoring failures. A process-wide set of paths, shared by all instances, limits
 * that pass to once per file per process.
 */
package com.fenlalor.storesystem.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Tenant-isolated SQLite helper.
 *
 * هذا هو الأساس لنموذج "نسخة لكل تاجر لكل جهاز":
 * - وضع Local يستخدم قاعدة ثابتة منفصلة.
 * - كل مستخدم سحابي يحصل على قاعدة SQLite خاصة به، مفاتيحها tenantId أو hash خفيف.
 */
class TenantSqliteHelper(
    context: Context,
    dbName: String
) : SQLiteOpenHelper(context.applicationContext, dbName, null, DB_VERSION) {

    /**
     * SQLiteOpenHelper runs this for each connection it opens, before onCreate, onUpgrade and
     * onOpen, so the journal mode is already set when the schema code below runs. Write-ahead
     * logging lets readers on other connections keep reading while a write is in progress. Writes
     * land in a side file with a -wal suffix beside the database and are checkpointed into it
     * later, so copying only the main .db file while connections are open can miss recent rows.
     * SQLite records the mode in the database file itself, so a file opened here once stays in WAL
     * mode.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        // The base step runs first, so anything SQLiteOpenHelper sets on the connection is in
        // place before the journal mode changes.
        super.onConfigure(db)
        // تفعيل وضع WAL
        db.enableWriteAheadLogging()
    }

    /**
     * SQLiteOpenHelper calls this only when the file is new (stored version 0). It runs inside a
     * transaction that is committed together with setting the version to DB_VERSION, so if a
     * statement fails the file keeps no tables and version 0, and the next open tries again.
     * ensureSchemaUpToDate also calls it directly on existing files. That reuse is harmless only
     * because every statement uses IF NOT EXISTS, which skips a table that already exists even
     * when its columns differ from the text here. A new column therefore has to be added both here
     * and to the ALTER list.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // One statement per entry, since execSQL runs a single statement per call. Each table but
        // the last three carries the same sync columns. sync_uid is text marked UNIQUE, which in
        // SQLite still admits any number of NULLs, so only rows with a text key can clash. There
        // is also a deleted flag defaulting to 0, an updated_at text, and a dirty flag defaulting
        // to 1, so an insert that omits dirty starts marked. Ids use AUTOINCREMENT, so ids of
        // deleted rows are not handed out again. The last three tables lack those columns;
        // sync_meta is keyed by its text column k, so it holds one row per key.
        val ddl = listOf(
            // ─── Products ────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS products (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                name TEXT NOT NULL,
                barcode TEXT DEFAULT '',
                imei TEXT DEFAULT '',
                buy_price REAL DEFAULT 0,
                sell_price REAL DEFAULT 0,
                half_wholesale_price REAL DEFAULT 0,
                wholesale_price REAL DEFAULT 0,
                quantity REAL DEFAULT 0,
                min_stock REAL DEFAULT 0,
                category TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Customers ───────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS customers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                name TEXT NOT NULL,
                phone TEXT DEFAULT '',
                address TEXT DEFAULT '',
                national_id TEXT DEFAULT '',
                balance REAL DEFAULT 0,
                credit_limit REAL DEFAULT 0,
                points INTEGER DEFAULT 0,
                notes TEXT DEFAULT '',
                is_active INTEGER DEFAULT 1,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Suppliers ───────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS suppliers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                name TEXT NOT NULL,
                phone TEXT DEFAULT '',
                address TEXT DEFAULT '',
                balance REAL DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Wallet Lines ─────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS wallet_lines (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                line_name TEXT DEFAULT '',
                provider TEXT DEFAULT 'فودافون كاش',
                phone_number TEXT DEFAULT '',
                current_balance REAL DEFAULT 0,
                daily_limit REAL DEFAULT 60000,
                monthly_limit REAL DEFAULT 200000,
                is_active INTEGER DEFAULT 1,
                notes TEXT DEFAULT '',
                created_date TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Vodafone ────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS vodafone (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                phone TEXT DEFAULT '',
                trans_type TEXT DEFAULT 'تحويل صادر',
                amount REAL DEFAULT 0,
                commission REAL DEFAULT 0,
                wallet_provider TEXT DEFAULT 'فودافون كاش',
                line_id INTEGER DEFAULT 0,
                line_sync_uid TEXT DEFAULT '',
                wallet_line_phone TEXT DEFAULT '',
                trans_date TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Sales ───────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS sales (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                sale_date TEXT DEFAULT '',
                total REAL DEFAULT 0,
                discount REAL DEFAULT 0,
                product_name TEXT DEFAULT '',
                product_price REAL DEFAULT 0,
                buy_cost REAL DEFAULT 0,
                quantity REAL DEFAULT 0,
                payment_method TEXT DEFAULT 'كاش',
                cash_received REAL DEFAULT 0,
                cash_change REAL DEFAULT 0,
                customer_id INTEGER DEFAULT 0,
                notes TEXT DEFAULT '',
                promo_code TEXT DEFAULT '',
                points_used INTEGER DEFAULT 0,
                points_earned INTEGER DEFAULT 0,
                split_details TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                employee_name TEXT DEFAULT '',
                employee_code TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Sale Details ────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS sale_details (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                sale_id INTEGER DEFAULT 0,
                sale_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                product_name TEXT DEFAULT '',
                quantity REAL DEFAULT 1,
                price REAL DEFAULT 0,
                buy_price REAL DEFAULT 0,
                total_price REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Safe Transactions ───────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS safe_transactions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                trans_date TEXT DEFAULT '',
                trans_type TEXT DEFAULT 'إيداع',
                category TEXT DEFAULT 'عام',
                amount REAL DEFAULT 0,
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Maintenance ─────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS maintenance (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                customer_name TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                device_model TEXT DEFAULT '',
                fault TEXT DEFAULT '',
                cost REAL DEFAULT 0,
                status TEXT DEFAULT 'استلام - قيد الفحص',
                received_date TEXT DEFAULT '',
                delivered_date TEXT DEFAULT '',
                imei TEXT DEFAULT '',
                technician_name TEXT DEFAULT '',
                technician_phone TEXT DEFAULT '',
                expected_date TEXT DEFAULT '',
                priority TEXT DEFAULT 'عادي',
                parts_cost REAL DEFAULT 0,
                tech_commission REAL DEFAULT 0,
                checklist_text TEXT DEFAULT '',
                warranty_days INTEGER DEFAULT 0,
                spare_parts_notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Laptop Maintenance ──────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS laptop_maintenance (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                customer_name TEXT DEFAULT '',
                phone_number TEXT DEFAULT '',
                device_model TEXT DEFAULT '',
                fault TEXT DEFAULT '',
                status TEXT DEFAULT 'قيد الفحص',
                cost REAL DEFAULT 0,
                entry_date TEXT DEFAULT '',
                delivered_date TEXT DEFAULT '',
                technician_name TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Software Records ────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS software_records (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                customer_name TEXT DEFAULT '',
                device_model TEXT DEFAULT '',
                software_type TEXT DEFAULT '',
                cost REAL DEFAULT 0,
                status TEXT DEFAULT 'مكتمل',
                operation_date TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Expenses ────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS expenses (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                expense_date TEXT DEFAULT '',
                category TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Debts ───────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS debts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                customer_name TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                paid REAL DEFAULT 0,
                debt_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Debt Payments ───────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS debt_payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                debt_id INTEGER DEFAULT 0,
                debt_sync_uid TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                pay_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Installments ────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS installments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                sale_id INTEGER DEFAULT 0,
                sale_sync_uid TEXT DEFAULT '',
                customer_id INTEGER DEFAULT 0,
                customer_sync_uid TEXT DEFAULT '',
                total REAL DEFAULT 0,
                down_payment REAL DEFAULT 0,
                num_installments INTEGER DEFAULT 1,
                monthly_amount REAL DEFAULT 0,
                start_date TEXT DEFAULT '',
                status TEXT DEFAULT 'نشط',
                notes TEXT DEFAULT '',
                guarantor_name TEXT DEFAULT '',
                guarantor_phone TEXT DEFAULT '',
                guarantor_nid TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Installment Payments ────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS installment_payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                inst_id INTEGER DEFAULT 0,
                inst_sync_uid TEXT DEFAULT '',
                due_date TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                paid_amount REAL DEFAULT 0,
                paid_date TEXT DEFAULT '',
                status TEXT DEFAULT 'مستحق',
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Services ────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS services (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                service_type TEXT DEFAULT '',
                target_number TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                commission REAL DEFAULT 0,
                total REAL DEFAULT 0,
                service_date TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Purchases ───────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS purchases (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                supplier_id INTEGER DEFAULT 0,
                supplier_sync_uid TEXT DEFAULT '',
                purchase_date TEXT DEFAULT '',
                total REAL DEFAULT 0,
                paid REAL DEFAULT 0,
                notes TEXT DEFAULT '',
                status TEXT DEFAULT 'مكتمل',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Purchase Items ──────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS purchase_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                purchase_id INTEGER DEFAULT 0,
                purchase_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                product_name TEXT DEFAULT '',
                quantity REAL DEFAULT 1,
                buy_price REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Supplier Payments ───────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS supplier_payments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                supplier_id INTEGER DEFAULT 0,
                supplier_sync_uid TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                pay_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Used Devices ────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS used_devices (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                buy_date TEXT DEFAULT '',
                seller_name TEXT DEFAULT '',
                seller_phone TEXT DEFAULT '',
                national_id TEXT DEFAULT '',
                device_model TEXT DEFAULT '',
                imei TEXT DEFAULT '',
                device_condition TEXT DEFAULT '',
                details TEXT DEFAULT '',
                buy_price REAL DEFAULT 0,
                sell_price REAL DEFAULT 0,
                pay_mode TEXT DEFAULT 'من الخزنة',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                status TEXT DEFAULT 'متاح',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Product Serials ─────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS product_serials (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                serial_number TEXT DEFAULT '',
                status TEXT DEFAULT 'متاح',
                sale_id INTEGER DEFAULT 0,
                sale_sync_uid TEXT DEFAULT '',
                customer_id INTEGER DEFAULT 0,
                customer_sync_uid TEXT DEFAULT '',
                warranty_months INTEGER DEFAULT 12,
                sold_at TEXT DEFAULT '',
                warranty_end TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Sales Returns ───────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS sales_returns (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                return_date TEXT DEFAULT '',
                customer_name TEXT DEFAULT '',
                refund_type TEXT DEFAULT 'نقدي',
                total REAL DEFAULT 0,
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                original_sale_id INTEGER DEFAULT 0,
                original_sale_sync_uid TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Sales Return Items ──────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS sales_return_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                return_id INTEGER DEFAULT 0,
                return_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                product_name TEXT DEFAULT '',
                quantity REAL DEFAULT 1,
                price REAL DEFAULT 0,
                total REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Daily Closing ───────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS daily_closing (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                closing_date TEXT DEFAULT '',
                safe_amount REAL DEFAULT 0,
                cash_amount REAL DEFAULT 0,
                machine_amount REAL DEFAULT 0,
                total_actual REAL DEFAULT 0,
                total_expected REAL DEFAULT 0,
                diff_amount REAL DEFAULT 0,
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Shifts (الفترات) ────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS shifts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                start_cash REAL DEFAULT 0,
                start_time TEXT DEFAULT '',
                is_open INTEGER DEFAULT 1,
                user_id INTEGER DEFAULT 0,
                employee_id INTEGER DEFAULT 0,
                employee_name TEXT DEFAULT '',
                employee_code TEXT DEFAULT '',
                end_cash REAL DEFAULT 0,
                end_time TEXT DEFAULT '',
                total_sales REAL DEFAULT 0,
                cash_sales REAL DEFAULT 0,
                visa_sales REAL DEFAULT 0,
                vodafone_sales REAL DEFAULT 0,
                credit_sales REAL DEFAULT 0,
                difference REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Employees (الموظفين) ────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS employees (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                emp_name TEXT DEFAULT '',
                emp_code TEXT DEFAULT '',
                username TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                role TEXT DEFAULT '',
                cashier_permissions TEXT DEFAULT '',
                maintenance_permissions TEXT DEFAULT '',
                salary REAL DEFAULT 0,
                comm_rate REAL DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                work_start_time TEXT DEFAULT '09:00',
                email TEXT DEFAULT '',
                address TEXT DEFAULT '',
                national_id TEXT DEFAULT '',
                department TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Attendance ──────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS attendance (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                emp_id INTEGER DEFAULT 0,
                emp_sync_uid TEXT DEFAULT '',
                in_time TEXT DEFAULT '',
                out_time TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                is_late INTEGER DEFAULT 0,
                late_minutes INTEGER DEFAULT 0,
                shift_id INTEGER DEFAULT 0,
                location TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Payroll Vouchers ────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS payroll_vouchers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                emp_id INTEGER DEFAULT 0,
                emp_sync_uid TEXT DEFAULT '',
                emp_name TEXT DEFAULT '',
                pay_month TEXT DEFAULT '',
                basic_salary REAL DEFAULT 0,
                absent_days REAL DEFAULT 0,
                deductions REAL DEFAULT 0,
                bonus REAL DEFAULT 0,
                net_pay REAL DEFAULT 0,
                pay_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Employee Advances ───────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS employee_advances (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                emp_id INTEGER DEFAULT 0,
                emp_sync_uid TEXT DEFAULT '',
                emp_name TEXT DEFAULT '',
                adv_type TEXT DEFAULT 'سلفة',
                amount REAL DEFAULT 0,
                adv_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                is_settled INTEGER DEFAULT 0,
                settled_voucher_id INTEGER DEFAULT 0,
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Audits ──────────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS audits (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                audit_date TEXT DEFAULT '',
                finalized INTEGER DEFAULT 0,
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Audit Items ─────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS audit_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                audit_id INTEGER DEFAULT 0,
                audit_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                system_qty REAL DEFAULT 0,
                actual_qty REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Promo Codes ─────────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS promo_codes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                code TEXT DEFAULT '',
                disc_type TEXT DEFAULT 'نسبة',
                disc_value REAL DEFAULT 0,
                min_total REAL DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                uses INTEGER DEFAULT 0,
                expiry_date TEXT DEFAULT '',
                max_uses INTEGER DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Computer Accessories (اكسسوارات الكمبيوتر) ─────────────────────
            """CREATE TABLE IF NOT EXISTS computer_accessories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                accessory_name TEXT DEFAULT '',
                category TEXT DEFAULT '',
                buy_price REAL DEFAULT 0,
                sell_price REAL DEFAULT 0,
                quantity REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Designers (المصممين) ────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS designers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                designer_name TEXT DEFAULT '',
                specialty TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                email TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Store Settings ──────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS store_settings (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                setting_key TEXT DEFAULT '',
                setting_value TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Branches (الفروع) ───────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS branches (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                branch_code TEXT DEFAULT '',
                branch_name TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                address TEXT DEFAULT '',
                manager_name TEXT DEFAULT '',
                is_main INTEGER DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Branch Stock (مخزون لكل فرع) ────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS branch_stock (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                branch_id INTEGER DEFAULT 0,
                branch_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                product_name TEXT DEFAULT '',
                quantity REAL DEFAULT 0,
                min_stock REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Stock Transfers (تحويلات المخزون) ──────────────────────────────
            """CREATE TABLE IF NOT EXISTS stock_transfers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                transfer_no TEXT DEFAULT '',
                from_branch_id INTEGER DEFAULT 0,
                from_branch_sync_uid TEXT DEFAULT '',
                to_branch_id INTEGER DEFAULT 0,
                to_branch_sync_uid TEXT DEFAULT '',
                product_id INTEGER DEFAULT 0,
                product_sync_uid TEXT DEFAULT '',
                product_name TEXT DEFAULT '',
                quantity REAL DEFAULT 0,
                transfer_date TEXT DEFAULT '',
                status TEXT DEFAULT 'مكتمل',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Delivery Orders (أوردرات الدليفري) ──────────────────────────────
            """CREATE TABLE IF NOT EXISTS delivery_orders (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                order_no TEXT DEFAULT '',
                customer_name TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                address TEXT DEFAULT '',
                city TEXT DEFAULT '',
                items_summary TEXT DEFAULT '',
                courier_name TEXT DEFAULT '',
                tracking_no TEXT DEFAULT '',
                subtotal REAL DEFAULT 0,
                shipping_fee REAL DEFAULT 0,
                total REAL DEFAULT 0,
                status TEXT DEFAULT 'جديد',
                order_date TEXT DEFAULT '',
                delivered_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                current_location TEXT DEFAULT '',
                courier_phone TEXT DEFAULT '',
                eta_date TEXT DEFAULT '',
                courier_commission REAL DEFAULT 0,
                delivered_by_courier TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Product Bundles (الباقات) ────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS product_bundles (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                bundle_name TEXT DEFAULT '',
                items_desc TEXT DEFAULT '',
                regular_price REAL DEFAULT 0,
                bundle_price REAL DEFAULT 0,
                is_active INTEGER DEFAULT 1,
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── RMA Claims (ضمان الموردين) ──────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS rma_claims (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                claim_no TEXT DEFAULT '',
                customer_name TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                device_model TEXT DEFAULT '',
                serial_imei TEXT DEFAULT '',
                vendor_name TEXT DEFAULT '',
                issue_desc TEXT DEFAULT '',
                status TEXT DEFAULT 'مفتوح',
                claim_date TEXT DEFAULT '',
                resolved_date TEXT DEFAULT '',
                resolution_notes TEXT DEFAULT '',
                cost REAL DEFAULT 0,
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Extended Treasuries (الخزائن المتعددة) ──────────────────────────────
            """CREATE TABLE IF NOT EXISTS treasuries (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                name TEXT NOT NULL,
                treasury_type TEXT DEFAULT 'خزينة نقدية',
                balance REAL DEFAULT 0,
                account_no TEXT DEFAULT '',
                is_active INTEGER DEFAULT 1,
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Treasury Transfers (تحويلات بين الخزائن) ────────────────────────────
            """CREATE TABLE IF NOT EXISTS treasury_transfers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                from_id INTEGER DEFAULT 0,
                from_name TEXT DEFAULT '',
                to_id INTEGER DEFAULT 0,
                to_name TEXT DEFAULT '',
                amount REAL DEFAULT 0,
                trans_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Damaged Stock (المخزون التالف) ──────────────────────────────────
            """CREATE TABLE IF NOT EXISTS damaged_stock (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                product_id INTEGER DEFAULT 0,
                product_name TEXT DEFAULT '',
                qty REAL DEFAULT 0,
                unit_cost REAL DEFAULT 0,
                total_cost REAL DEFAULT 0,
                reason TEXT DEFAULT 'تالف',
                notes TEXT DEFAULT '',
                created_by TEXT DEFAULT '',
                created_at TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Price History (تاريخ تغيير الأسعار) ─────────────────────────────
            """CREATE TABLE IF NOT EXISTS price_history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                product_id INTEGER DEFAULT 0,
                product_name TEXT DEFAULT '',
                old_buy REAL DEFAULT 0,
                new_buy REAL DEFAULT 0,
                old_sell REAL DEFAULT 0,
                new_sell REAL DEFAULT 0,
                changed_by TEXT DEFAULT '',
                changed_at TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Commission Payouts (صرف العمولات) ───────────────────────────────
            """CREATE TABLE IF NOT EXISTS commission_payouts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                sync_uid TEXT UNIQUE,
                emp_id INTEGER DEFAULT 0,
                emp_name TEXT DEFAULT '',
                period_label TEXT DEFAULT '',
                sales_comm REAL DEFAULT 0,
                maint_comm REAL DEFAULT 0,
                total_paid REAL DEFAULT 0,
                pay_date TEXT DEFAULT '',
                notes TEXT DEFAULT '',
                deleted INTEGER DEFAULT 0,
                updated_at TEXT DEFAULT '',
                dirty INTEGER DEFAULT 1
            )""",
            // ─── Activity Logs ───────────────────────────────────────────────────
            """CREATE TABLE IF NOT EXISTS activity_logs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                log_date TEXT DEFAULT '',
                username TEXT DEFAULT '',
                action TEXT DEFAULT '',
                details TEXT DEFAULT ''
            )""",
            """CREATE TABLE IF NOT EXISTS whatsapp_templates (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT DEFAULT '',
                category TEXT DEFAULT 'عروض',
                body TEXT DEFAULT ''
            )""",
            """CREATE TABLE IF NOT EXISTS sync_meta (
                k TEXT PRIMARY KEY,
                v TEXT DEFAULT ''
            )"""
        )

        // Runs the statements in list order. None declares a FOREIGN KEY, so creation order does
        // not matter, and child rows such as sale_details point to parents only through a plain
        // integer id plus a *_sync_uid text copy that SQLite never checks. If one statement
        // throws, the rest are skipped. On a new file, SQLiteOpenHelper's transaction rolls all of
        // them back. When reached from onOpen, each earlier CREATE has already committed on its
        // own, and the later tables and every column addition wait until a later process checks
        // the path again.
        ddl.forEach { sql -> db.execSQL(sql) }
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction when the file's stored version is below
     * DB_VERSION. Both version numbers are ignored, because the single repeatable pass in
     * ensureSchemaUpToDate brings a file of any older version to the current layout. Example: a
     * file at version 5 whose employees table lacks emp_code gets that column from the ALTER list,
     * while a table it lacks entirely is created by the CREATE pass. Raising DB_VERSION therefore
     * only forces this pass on existing files; it does not choose which changes run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Errors from the CREATE pass are not caught here. They propagate, the upgrade transaction
        // rolls back and the stored version stays old, so the next open tries the upgrade again;
        // errors from the ALTER statements are swallowed inside the call.
        ensureSchemaUpToDate(db)
        // Marks the path as checked, so the onOpen that SQLiteOpenHelper runs right after this
        // upgrade, in the same open call, skips a second identical pass. The add happens only
        // after ensureSchemaUpToDate returns normally; if it threw, neither this line nor onOpen
        // is reached for that open.
        verifiedDbPaths.add(db.path)
    }

    /**
     * Runs on every successful open, after onCreate or onUpgrade when those ran. The schema pass
     * runs only on a writable connection, since CREATE and ALTER cannot run on a read-only one.
     * Because of the && short-circuit, a read-only open does not record the path, so a later
     * writable open still runs the pass. For a writable open, add returns true once per path per
     * process, since the set is shared by all helper instances. Example: two helpers on the same
     * tenant file check the schema once; helpers on two different tenant files each check their
     * own file once.
     */
    override fun onOpen(db: SQLiteDatabase) {
        // Base open handling runs before the schema check, so the check sees the connection as the
        // base class leaves it.
        super.onOpen(db)
        // يتم التحقق من المخطط مرة واحدة لكل مسار قاعدة خلال عمر العملية
        if (!db.isReadOnly && verifiedDbPaths.add(db.path)) {
            // Any exception from the pass, including a CREATE failure, is discarded, so the open
            // still succeeds and returns the connection. The condition above has already added the
            // path to the set, so a failed pass is not repeated by later opens in this process.
            // The file keeps whatever tables and columns the statements before the failure
            // created, and the pass runs again in the next process.
            runCatching { ensureSchemaUpToDate(db) }
        }
    }

    /**
     * يضمن وجود جميع الجداول والأعمدة المضافة لاحقاً.
     * أخطاء ALTER عند وجود العمود مسبقاً يتم تجاهلها.
     */
    private fun ensureSchemaUpToDate(db: SQLiteDatabase) {
        // إنشاء أي جدول جديد غير موجود
        onCreate(db)
        // إضافة الأعمدة الجديدة إن لم تكن موجودة (CREATE IF NOT EXISTS لا يضيف أعمدة لجدول موجود)
        val v6Cols = listOf(
            "ALTER TABLE employees ADD COLUMN emp_code TEXT DEFAULT ''",
            "ALTER TABLE employees ADD COLUMN cashier_permissions TEXT DEFAULT ''",
            "ALTER TABLE employees ADD COLUMN maintenance_permissions TEXT DEFAULT ''",
            "ALTER TABLE shifts ADD COLUMN employee_id INTEGER DEFAULT 0",
            "ALTER TABLE shifts ADD COLUMN employee_name TEXT DEFAULT ''",
            "ALTER TABLE shifts ADD COLUMN employee_code TEXT DEFAULT ''",
            "ALTER TABLE sales ADD COLUMN employee_name TEXT DEFAULT ''",
            "ALTER TABLE sales ADD COLUMN employee_code TEXT DEFAULT ''",
            "ALTER TABLE products ADD COLUMN half_wholesale_price REAL DEFAULT 0",
            "ALTER TABLE products ADD COLUMN wholesale_price REAL DEFAULT 0",
            "ALTER TABLE maintenance ADD COLUMN warranty_days INTEGER DEFAULT 0",
            "ALTER TABLE maintenance ADD COLUMN spare_parts_notes TEXT DEFAULT ''",
            "ALTER TABLE promo_codes ADD COLUMN expiry_date TEXT DEFAULT ''",
            "ALTER TABLE promo_codes ADD COLUMN max_uses INTEGER DEFAULT 0",
            "ALTER TABLE customers ADD COLUMN credit_limit REAL DEFAULT 0",
            "ALTER TABLE delivery_orders ADD COLUMN current_location TEXT DEFAULT ''",
            "ALTER TABLE delivery_orders ADD COLUMN courier_phone TEXT DEFAULT ''",
            "ALTER TABLE delivery_orders ADD COLUMN eta_date TEXT DEFAULT ''",
            "ALTER TABLE delivery_orders ADD COLUMN courier_commission REAL DEFAULT 0",
            "ALTER TABLE delivery_orders ADD COLUMN delivered_by_courier TEXT DEFAULT ''"
        )
        // SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER is simply tried, and it relies on
        // the onCreate call above having made every altered table exist. On a file that already
        // has the column, SQLite raises a duplicate column error that runCatching discards. On an
        // older file, the column is appended and existing rows read its default. Each statement
        // gets its own runCatching, so one failure does not stop the rest. Example: a fresh file
        // already has all twenty columns from the CREATE text, so all twenty attempts fail
        // harmlessly. Appended columns sit last, so column order differs between fresh and
        // upgraded files; read columns by name.
        v6Cols.forEach { sql ->
            runCatching { db.execSQL(sql) }
        }
    }

    /**
     * Holds state shared by every helper instance in the process: the schema version, the set of
     * database paths already checked, and the file-name rule callers apply before constructing a
     * helper.
     */
    companion object {
        /**
         * Passed to SQLiteOpenHelper, which compares it with the version stored in the file. A
         * stored 0 leads to onCreate, a lower number to onUpgrade, an equal one straight to
         * onOpen, and a higher one to onDowngrade, which this class does not override, so the base
         * handling, which throws, applies. A file written by this helper records 6 after its first
         * open, and raising the constant makes every such file run the upgrade pass once on its
         * next open.
         */
        private const val DB_VERSION = 6
        /**
         * A concurrent set backed by ConcurrentHashMap, so simultaneous opens from different
         * threads agree: add returns true for exactly one caller per path, which keeps the
         * once-per-process check in onOpen under concurrent opens. Keys are db.path values, the
         * full file paths, so helpers built with the same name share one entry. Nothing removes
         * entries, so the set grows by one per distinct file opened writable and empties only when
         * the process ends.
         */
        private val verifiedDbPaths = ConcurrentHashMap.newKeySet<String>()

        /**
         * يولد اسم قاعدة بيانات ثابت: قاعدة محلية ثابتة، أو بناءً على tenantId أو hash لاسم المستخدم.
         */
        fun dbFileNameFor(isCloud: Boolean, tenantId: Int, username: String): String {
            // Local mode ignores tenantId and username and returns the same name every time, so
            // every local session on the device opens one shared file. The cloud names below start
            // with shopdb_u_ or shopdb_cloud_, so none can equal this one. SQLiteOpenHelper places
            // the bare name in the app's database directory.
            if (!isCloud) return "shopdb_local.db"
            // Builds a file-name-safe fragment. It trims and lowercases (Kotlin's lowercase is
            // locale-independent), replaces each character outside a-z, 0-9 and underscore with an
            // underscore, which also removes any path separator, and keeps the first 24
            // characters. Example: "  My.Shop " becomes "my.shop" and then "my_shop" (7
            // characters). ifBlank only catches an empty result, which needs a username that is
            // empty after trimming. A name made only of non-Latin letters turns into underscores,
            // not blank, and is kept. Distinct usernames can map to the same fragment, so the
            // tenant id or hash below keeps file names apart.
            val cleanName = username.trim().lowercase().replace(Regex("[^a-z0-9_]"), "_").take(24).ifBlank { "user" }
            // A positive tenantId selects this branch; zero or a negative id goes to the hash
            // branch. Example: tenantId 7 with username "My.Shop" gives "shopdb_u_7_my_shop.db",
            // and tenantId 3 with an empty username gives "shopdb_u_3_user.db". The fragment is
            // part of the name, so the same tenant id with a different username opens a different
            // file.
            return if (tenantId > 0) {
                "shopdb_u_${tenantId}_$cleanName.db"
            } else {
                // Without a tenant id, the name combines the fragment with the first 4 of
                // SHA-256's 32 digest bytes, written as 8 lowercase hex digits. The digest covers
                // the trimmed, lowercased username in UTF-8 before character replacement. So
                // "My.Shop" and "My_Shop" share the fragment "my_shop" but are hashed from
                // different input, while "MY.SHOP" and "my.shop" get the same file. The and 0xFF
                // mask turns a negative byte into 0..255 first: byte -1 becomes 255 and prints
                // "ff", where formatting -1 directly would print "ffffffff".
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(username.trim().lowercase().toByteArray())
                    .take(4)
                    .joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }
                "shopdb_cloud_${cleanName}_$digest.db"
            }
        }
    }
}
