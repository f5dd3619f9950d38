package com.fenlalor.storesystem.data.local

import android.content.ContentValues
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.data.model.StockAuditItem
import com.fenlalor.storesystem.data.model.StockAuditLineItem

/**
 * Each method opens its own helper and closes it through use.
 */
class StoreErpRepository(
    private val core: StoreRepository
) {
    fun getAccessories(q: String): List<ComputerAccessoryItem> {
        // An empty q gives "%%", which matches every row whose name or category is non-null.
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
                // An existing sync_uid is kept, and a new one is generated only when it is blank.
                put("sync_uid", item.syncUid.ifBlank { core.newUid() })
                put("accessory_name", item.accessoryName.trim())
                put("category", item.category.trim())
                put("buy_price", item.buyPrice)
                put("sell_price", item.sellPrice)
                put("quantity", item.quantity)
                put("deleted", 0)
                put("updated_at", now)
                put("dirty", 1)
            }
            // An id of 0 or less inserts a new row, and a positive id updates that row. Both set
            // deleted=0 and dirty=1.
            if (item.id > 0) helper.writableDatabase.update("computer_accessories", cv, "id=?", arrayOf(item.id.toString())) else helper.writableDatabase.insert("computer_accessories", null, cv)
        }
        changed()
    }

    fun transferAccessoryToMainProducts(acc: ComputerAccessoryItem) {
        // The accessory row is left in place. A blank category falls back to a fixed label.
        core.saveProduct(ProductItem(name = acc.accessoryName, quantity = acc.quantity, buyPrice = acc.buyPrice, sellPrice = acc.sellPrice, category = acc.category.ifBlank { "إكسسوار كمبيوتر" }))
    }

    fun getDesigners(q: String = ""): List<DesignerItem> {
        val like="%$q%"
        return core.openHelper().use { helper ->
            val out=mutableListOf<DesignerItem>()
            val db=helper.readableDatabase
            db.rawQuery("SELECT id, sync_uid, designer_name, specialty, phone, email FROM designers WHERE deleted=0 AND (designer_name LIKE ? OR specialty LIKE ?) ORDER BY designer_name", arrayOf(like,like)).use{c->while(c.moveToNext())out+=DesignerItem(c.getLong(0),c.getString(1)?:"",c.getString(2)?:"",c.getString(3)?:"",c.getString(4)?:"",c.getString(5)?:"")}
            out
        }
    }

    fun saveDesigner(d:DesignerItem){ val now=core.nowIso(); core.openHelper().use{helper->val cv=ContentValues().apply{put("sync_uid",d.syncUid.ifBlank{core.newUid()});put("designer_name",d.designerName.trim());put("specialty",d.specialty.trim());put("phone",d.phone.trim());put("email",d.email.trim());put("deleted",0);put("updated_at",now);put("dirty",1)};if(d.id>0)helper.writableDatabase.update("designers",cv,"id=?",arrayOf(d.id.toString()))else helper.writableDatabase.insert("designers",null,cv)};changed() }

    // ── Promo Codes ───────────────────────────────────────────────────────────

    fun getPromoCodes(): List<PromoCodeItem> = core.openHelper().use { helper ->
        val out = mutableListOf<PromoCodeItem>()
        val db = helper.readableDatabase
        db.rawQuery("SELECT id, sync_uid, code, disc_type, disc_value, min_total, is_active, uses FROM promo_codes WHERE deleted=0 ORDER BY id DESC", null).use { c ->
            while (c.moveToNext()) out += PromoCodeItem(c.getLong(0), c.getString(1)?:"", c.getString(2)?:"", c.getString(3)?:"نسبة", c.getDouble(4), c.getDouble(5), c.getInt(6)==1, c.getInt(7))
        }
        out
    }

    fun savePromoCode(p: PromoCodeItem) {
        val now = core.nowIso()
        // Codes are stored trimmed and uppercased.
        core.openHelper().use { helper -> val cv = ContentValues().apply { put("sync_uid",p.syncUid.ifBlank{core.newUid()});put("code",p.code.trim().uppercase());put("disc_type",p.discType);put("disc_value",p.discValue);put("min_total",p.minTotal);put("is_active",if(p.isActive)1 else 0);put("uses",p.uses);put("deleted",0);put("updated_at",now);put("dirty",1) }; if(p.id>0) helper.writableDatabase.update("promo_codes",cv,"id=?",arrayOf(p.id.toString())) else helper.writableDatabase.insert("promo_codes",null,cv) }
        changed()
    }

    /**
     * Toggling saves a full copy, which also refreshes updated_at and sets dirty.
     */
    fun togglePromoCode(p: PromoCodeItem) = savePromoCode(p.copy(isActive = !p.isActive))

    fun validatePromoCode(code: String, subtotal: Double): PromoCodeItem? {
        val trimmed = code.trim(); if (trimmed.isBlank()) return null
        // Codes match case-insensitively. Only active codes whose min_total does not exceed the
        // subtotal qualify, and with duplicates the one with the highest id wins.
        return getPromoCodes().firstOrNull { it.isActive && it.code.equals(trimmed, ignoreCase = true) && subtotal >= it.minTotal }
    }

    // ── Stock Audit ───────────────────────────────────────────────────────────

    fun getStockAudits(): List<StockAuditItem> = core.openHelper().use { helper ->
        val out = mutableListOf<StockAuditItem>()
        val db = helper.readableDatabase
        // Only the 50 newest non-deleted audits are listed. Each count excludes deleted lines.
        db.rawQuery("SELECT a.id, a.sync_uid, a.audit_date, a.finalized, a.notes, a.created_by, (SELECT COUNT(*) FROM audit_items ai WHERE ai.audit_id=a.id AND ai.deleted=0) FROM audits a WHERE a.deleted=0 ORDER BY a.id DESC LIMIT 50", null).use { c ->
            while (c.moveToNext()) out += StockAuditItem(c.getLong(0), c.getString(1)?:"", c.getString(2)?:"", c.getInt(3)==1, c.getString(4)?:"", c.getString(5)?:"", c.getInt(6))
        }
        out
    }

    fun getAuditLines(auditId: Long): List<StockAuditLineItem> = core.openHelper().use { helper ->
        val out = mutableListOf<StockAuditLineItem>()
        val db = helper.readableDatabase
        // The LEFT JOIN keeps lines whose product row no longer exists, and those show a fixed
        // placeholder name.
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
            // The audit header, its lines and the stock updates are written in one transaction. A
            // thrown error before setTransactionSuccessful leaves none of them committed.
            db.beginTransaction()
            try {
                val auditCv = ContentValues().apply {
                    // An audit counts as finalized only when its counts are applied to stock.
                    put("sync_uid", auditUid); put("audit_date", now); put("finalized", if(applyToStock) 1 else 0)
                    put("notes", notes); put("created_by", "android"); put("deleted", 0); put("updated_at", now); put("dirty", 1)
                }
                // insertOrThrow aborts the transaction on failure, so no audit line is written
                // against an id of -1.
                val auditId = db.insertOrThrow("audits", null, auditCv)
                products.forEach { p ->
                    // Uncounted products keep their system quantity
                    val actual = counts[p.id] ?: p.quantity
                    // Every listed product gets a line, including uncounted ones, so the audit
                    // records the full system quantity at that moment.
                    db.insert("audit_items", null, ContentValues().apply { put("sync_uid",core.newUid());put("audit_id",auditId);put("audit_sync_uid",auditUid);put("product_id",p.id);put("product_sync_uid",p.syncUid);put("system_qty",p.quantity);put("actual_qty",actual);put("deleted",0);put("updated_at",now);put("dirty",1) })
                    // The 0.0001 tolerance skips products whose count matches the system quantity,
                    // so they are not rewritten or flagged dirty. For example, a system quantity
                    // of 5.0 counted as 5.00005 leaves the row untouched.
                    if (applyToStock && kotlin.math.abs(actual-p.quantity) > 0.0001) db.execSQL("UPDATE products SET quantity = ?, updated_at = ?, dirty = 1 WHERE id = ?", arrayOf(actual, now, p.id))
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        changed()
    }
}
