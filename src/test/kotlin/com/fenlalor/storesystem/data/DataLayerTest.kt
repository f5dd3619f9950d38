/*
 * Exercises the local data layer directly, with no UI. It checks the tenant SQLite schema, product
 * lookup by barcode, how a completed sale changes stock and the safe, ERP settings and customers,
 * and the start of the trial. Each repository is built on Robolectric's application context.
 */
package com.fenlalor.storesystem.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.local.TenantSqliteHelper
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.ProductItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = StoreRepository(context)

    @Test
    fun tenantSchemaOpensWithItsTables() {
        // use closes the helper once its tables have been listed from sqlite_master.
        repo.openHelper().use { h ->
            val tables = h.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)
                .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
            assertTrue(tables.containsAll(listOf("products", "sales", "customers", "sync_meta")))
        }
        // With the cloud flag false, the file name is the fixed local one and does not depend on
        // tenant or user.
        assertEquals("shopdb_local.db", TenantSqliteHelper.dbFileNameFor(false, 0, ""))
    }

    @Test
    fun savedProductIsFoundByItsBarcode() {
        repo.saveProduct(ProductItem(name = "شاحن", barcode = "622100", sellPrice = 50.0, quantity = 3.0))
        val found = repo.findProductByBarcode("622100")
        assertNotNull(found)
        assertEquals("شاحن", found!!.name)
    }

    @Test
    fun completeSaleLowersStockAndDepositsIntoTheSafe() {
        repo.saveProduct(ProductItem(name = "سماعة", barcode = "777", buyPrice = 60.0, sellPrice = 100.0, quantity = 5.0))
        val p = repo.findProductByBarcode("777")!!
        // Two of the five units are sold at 100 and 200 is paid in cash, so the stock drops to 3
        // and the safe holds 200.
        val result = repo.completeSale(listOf(CartLine(p, quantity = 2.0)), 0.0, "كاش", 200.0, null)
        assertTrue(result.isSuccess)
        assertEquals(3.0, repo.findProductByBarcode("777")!!.quantity, 0.001)
        assertEquals(200.0, repo.getDashboardSummary().safeBalance, 0.001)
        // An empty cart must give a failed Result rather than record a sale.
        assertFalse(repo.completeSale(emptyList(), 0.0, "كاش", 0.0, null).isSuccess)
    }

    @Test
    fun erpRepositoryServesTheMergedPieces() {
        val erp = StoreErpRepository(context)
        erp.saveSetting("company_name", "متجري")
        assertEquals("متجري", erp.getSetting("company_name"))
        assertTrue(erp.getCustomers().isEmpty())
    }

    @Test
    fun firstEvaluateStartsTheTrial() {
        // On first use evaluate starts the trial, so it is active, unlicensed, not expired, and
        // has time left.
        val status = LicenseTrialManager.evaluate(context)
        assertTrue(status.isTrialActive)
        assertFalse(status.isLicensed)
        assertFalse(status.isExpired)
        assertTrue(status.remainingMs > 0)
    }
}
