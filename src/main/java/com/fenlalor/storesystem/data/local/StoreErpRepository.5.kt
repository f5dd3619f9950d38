package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.ProductSerialItem
import com.fenlalor.storesystem.data.model.SalesReturnItem
import com.fenlalor.storesystem.data.model.UsedDeviceItem

class StoreErpRepository(private val core: StoreRepository) {
    fun getUsedDevices(): List<UsedDeviceItem> = core.openHelper().use { helper ->
        val out = mutableListOf<UsedDeviceItem>()
        helper.readableDatabase.rawQuery("SELECT id, sync_uid, buy_date, seller_name, seller_phone, national_id, device_model, imei, device_condition, details, buy_price, sell_price, pay_mode, status, notes FROM used_devices WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) out.add(UsedDeviceItem(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getString(7).orEmpty(), c.getString(8).orEmpty(), c.getString(9).orEmpty(), c.getDouble(10), c.getDouble(11), c.getString(12).orEmpty(), c.getString(13).orEmpty(), c.getString(14).orEmpty()))
        }
        out
    }

    // Stocks the device as a product, records the purchase and, when paid from the safe, a withdrawal.
    fun addUsedDevice(u: UsedDeviceItem) {
        // The same timestamp is taken once so the product, the device record and the withdrawal
        // all carry an identical updated_at.
        val now = core.nowIso()
        core.openHelper().use { helper ->
            helper.writableDatabase.apply {
                // Both inserts and the optional withdrawal share one transaction. If insertOrThrow
                // fails, setTransactionSuccessful is skipped and endTransaction rolls back every
                // row, so no product exists without its used-device record.
                beginTransaction()
                try {
                    val prodUid = core.newUid()
                    val cv = ContentValues().apply {
                        // The IMEI doubles as the barcode, so scanning a device's IMEI finds its
                        // stock row.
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
                        // The device keeps both the local product row id and the product's sync
                        // uid.
                        put("pay_mode", u.payMode); put("product_id", prodId); put("product_sync_uid", prodUid)
                        put("status", "متاح"); put("notes", u.notes); put("created_by", "android")
                        put("deleted", 0); put("updated_at", now); put("dirty", 1)
                    }
                    insertOrThrow("used_devices", null, dv)
                    // This is a substring match, so any pay mode text containing the safe's name
                    // triggers a withdrawal. A zero or negative price never records one.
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
        // This runs only after the transaction has ended. If an insert throws, the exception
        // propagates and this is never reached.
        changed()
    }

    fun markUsedDeviceSold(u: UsedDeviceItem) {
        val now = core.nowIso(); core.openHelper().use { helper -> helper.writableDatabase.apply {
            // Only the device record's status changes here. The linked product's quantity is left
            // as it is.
            update("used_devices", ContentValues().apply { put("status", "مباع"); put("updated_at", now); put("dirty", 1) }, "id=?", arrayOf(u.id.toString()))
        }}; changed()
    }

    fun getAvailableSerialsForProduct(productId: Long): List<ProductSerialItem> = core.openHelper().use { helper ->
        val out = mutableListOf<ProductSerialItem>()
        // The LEFT JOIN keeps serials whose product row is gone, and COALESCE gives them a
        // placeholder name, so column 4 is never null.
        helper.readableDatabase.rawQuery("SELECT s.id, s.sync_uid, s.product_id, s.product_sync_uid, COALESCE(p.name,'صنف'), s.serial_number, s.status, s.warranty_months, s.warranty_end, s.notes FROM product_serials s LEFT JOIN products p ON p.id=s.product_id WHERE s.deleted=0 AND s.product_id=? AND s.status='متاح' ORDER BY s.id DESC", arrayOf(productId.toString())).use { c ->
            while (c.moveToNext()) out.add(ProductSerialItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getInt(7), c.getString(8).orEmpty(), c.getString(9).orEmpty()))
        }
        out
    }

    fun getSerials(q: String = ""): List<ProductSerialItem> = core.openHelper().use { helper ->
        val out = mutableListOf<ProductSerialItem>(); val query = "%$q%"
        helper.readableDatabase.rawQuery("SELECT s.id, s.sync_uid, s.product_id, s.product_sync_uid, COALESCE(p.name,'صنف'), s.serial_number, s.status, s.warranty_months, s.warranty_end, s.notes FROM product_serials s LEFT JOIN products p ON p.id=s.product_id WHERE s.deleted=0 AND (s.serial_number LIKE ? OR COALESCE(p.name,'') LIKE ?) ORDER BY s.id DESC LIMIT 200", arrayOf(query, query)).use { c ->
            while (c.moveToNext()) out.add(ProductSerialItem(c.getLong(0), c.getString(1).orEmpty(), c.getLong(2), c.getString(3).orEmpty(), c.getString(4), c.getString(5).orEmpty(), c.getString(6).orEmpty(), c.getInt(7), c.getString(8).orEmpty(), c.getString(9).orEmpty()))
        }
        out
    }

    fun addSerial(product: ProductItem, serial: String, months: Int) {
        val now = core.nowIso(); core.openHelper().use { helper -> helper.writableDatabase.apply {
            // The serial is stored trimmed. warranty_end is not set here, so the readers return it
            // as an empty string.
            insert("product_serials", null, ContentValues().apply { put("sync_uid", core.newUid()); put("product_id", product.id); put("product_sync_uid", product.syncUid); put("serial_number", serial.trim()); put("status", "متاح"); put("warranty_months", months); put("deleted", 0); put("updated_at", now); put("dirty", 1) })
        }}; changed()
    }

    fun getSalesReturns(): List<SalesReturnItem> = core.openHelper().use { helper ->
        val out = mutableListOf<SalesReturnItem>()
        helper.readableDatabase.rawQuery("SELECT id, sync_uid, return_date, customer_name, refund_type, total, notes, original_sale_id FROM sales_returns WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while(c.moveToNext()) out.add(SalesReturnItem(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getDouble(5), c.getString(6).orEmpty(), c.getLong(7)))
        }
        out
    }

}
