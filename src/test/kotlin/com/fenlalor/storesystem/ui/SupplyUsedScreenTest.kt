/*
 * Covers the suppliers and used-devices module end to end: suppliers and their payments, purchase
 * invoices, used devices, serials and sales returns, plus the inputs each dialog refuses. Each
 * test logs in locally and opens the module, seeding rows through the two repositories where
 * needed. It then drives the dialogs by label and checks quantities, balances and the safe balance
 * through the repositories. A dialog counts as saved when its title leaves the screen; a refusal
 * shows as the title staying or as a toast.
 */
package com.fenlalor.storesystem.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.SupplierItem
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class SupplyUsedScreenTest {
    /**
     * Order -2 makes this rule wrap the Compose rule, so it is applied before the activity starts.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because the activity exists only once the rule has launched it.
     */
    private val core by lazy { StoreRepository(rule.activity) }
    private val erp by lazy { StoreErpRepository(rule.activity) }

    /**
     * Stops the sync coordinator's foreground loop after each test so it does not carry into the
     * next one.
     */
    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    /** MainActivity → local login → the module's tile. */
    private fun open() {
        rule.loginLocally()
        rule.openModule("الموردون والمستعمل")
    }

    /**
     * Substring match over all nodes, so the text may sit inside a longer card line and may appear
     * more than once.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** In a dialog's scrolling content, which is taller than the test screen. */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /** Clicks a dialog's button and waits for the dialog (by its title) to close. */
    private fun save(button: String, title: String) { click(button); rule.waitUntil(5_000) { !shows(title) } }
    /**
     * Requires exactly one selectable node with this exact text, which targets a filter or choice
     * chip rather than a card holding the same words.
     */
    private fun chip(text: String) = rule.onNode(hasText(text) and isSelectable()).performClick()
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * Saves one supplier with the given opening balance.
     */
    private fun seedSupplier(balance: Double = 0.0) = erp.saveSupplier(SupplierItem(name = "مورد النور", phone = "0100", balance = balance))

    /**
     * Buy price 40 and sell price 60. The saved row is read back by barcode so tests get it with
     * its stored id.
     */
    private fun seedProduct(name: String, barcode: String, qty: Double = 2.0): ProductItem {
        core.saveProduct(ProductItem(name = name, barcode = barcode, buyPrice = 40.0, sellPrice = 60.0, quantity = qty))
        return core.findProductByBarcode(barcode)!!
    }

    @Test
    fun supplierIsAddedThenEdited() {
        open()
        click("+ مورد")
        type("اسم المورد", "مورد الشرق")
        type("رقم الهاتف", "0111")
        // The new and edit dialogs have different titles, and each save waits for its own title to
        // go.
        save("حفظ", "مورد جديد")
        waitFor("مورد الشرق")
        click("مورد الشرق")
        type("اسم المورد", "مورد الغرب")
        save("حفظ", "تعديل بيانات المورد")
        waitFor("مورد الغرب")
        // The edit updated the existing row; no second supplier was added.
        assertEquals(listOf("مورد الغرب"), erp.getSuppliers().map { it.name })
    }

    @Test
    fun supplierIsPaidFromTheSafeAndThePaymentIsLogged() {
        open()
        // Seeded after the screen opened, so the waitFor below depends on the screen picking up
        // the new row.
        seedSupplier(balance = 300.0)
        waitFor("مورد النور")
        click("سداد")
        type("المبلغ المدفوع", "100")
        // Turning the switch on makes the payment come out of the safe, as the safe balance below
        // shows.
        rule.onNode(isToggleable()).performClick()
        save("تسجيل الدفعة", "سداد للمورد")
        click("مدفوعات الموردين")
        waitFor("مورد النور • 100")
        // 300 owed minus 100 paid leaves 200, and the safe goes from 0 to -100.
        assertEquals(200.0, erp.getSuppliers().single().balance, 0.001)
        assertEquals(-100.0, core.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun oneProductIsBoughtFromASupplier() {
        open()
        seedSupplier()
        seedProduct("شاحن سريع", "111")
        click("المشتريات")
        click("+ فاتورة شراء")
        waitFor("شاحن سريع (2)")
        click("مورد النور")
        click("شاحن سريع (2)")
        // 5 units at buy price 40 give the 200 total. Nothing is paid, so the supplier balance
        // rises from 0 to 200 and stock rises from 2 to 7.
        type("الكمية", "5")
        save("حفظ الفاتورة", "فاتورة شراء من مورد")
        waitFor("فاتورة شراء #1 • مورد النور")
        assertTrue(shows("الإجمالي: 200"))
        assertEquals(7.0, core.findProductByBarcode("111")!!.quantity, 0.001)
        assertEquals(200.0, erp.getSuppliers().single().balance, 0.001)
    }

    @Test
    fun severalProductsMakeOneInvoice() {
        open()
        seedSupplier()
        seedProduct("شاحن سريع", "111")
        seedProduct("سماعة", "222")
        click("المشتريات")
        click("+ فاتورة شراء")
        waitFor("سماعة (2)")
        click("مورد النور")
        // Each product chip is picked and added as its own line. No quantity is typed, and the
        // checks below show each line adds one unit.
        for (chip in listOf("شاحن سريع (2)", "سماعة (2)")) {
            tap(chip)
            tap("إضافة الصنف للفاتورة")
        }
        // Two lines at 40 each total 80, so paying 80 now leaves the supplier balance at 0.
        type("المدفوع الآن", "80")
        save("حفظ الفاتورة", "فاتورة شراء من مورد")
        waitFor("فاتورة شراء متعددة (2 صنف)")
        // Product 222 goes from 2 units to 3.
        assertEquals(3.0, core.findProductByBarcode("222")!!.quantity, 0.001)
        assertEquals(0.0, erp.getSuppliers().single().balance, 0.001)
    }

    @Test
    fun usedDeviceIsBoughtFilteredAndSold() {
        open()
        click("المستعمل")
        click("+ شراء مستعمل")
        type("موديل الجهاز", "iPhone 11")
        type("اسم البائع", "أحمد")
        type("سعر الشراء", "5000")
        save("تسجيل الشراء", "شراء جهاز مستعمل")
        waitFor("iPhone 11")
        // The 5000 purchase price was taken from the safe.
        assertEquals(-5000.0, core.getDashboardSummary().safeBalance, 0.001)
        // The sold filter chip hides the unsold device; the second click turns the filter off
        // again.
        chip("مباع")
        rule.waitUntil(5_000) { !shows("iPhone 11") }
        chip("مباع")
        click("iPhone 11")
        click("تم البيع")
        // Marking the device sold sets its status to the same text as the filter chip, which is
        // what the filter matches.
        rule.waitUntil(5_000) { erp.getUsedDevices().single().status == "مباع" }
        chip("مباع")
        waitFor("iPhone 11")
    }

    @Test
    fun usedDeviceIsDeleted() {
        open()
        click("المستعمل")
        // Added after the screen opened, so the list must pick it up.
        erp.addUsedDevice(UsedDeviceItem(deviceModel = "Galaxy S9", payMode = "آجل"))
        waitFor("Galaxy S9")
        click("Galaxy S9")
        click("حذف")
        rule.waitUntil(5_000) { !shows("Galaxy S9") }
        assertTrue(erp.getUsedDevices().isEmpty())
    }

    @Test
    fun serialIsAddedToAProductAndFoundBySearch() {
        open()
        seedProduct("هاتف A10", "333")
        click("السيريال والضمان")
        click("+ سيريال")
        waitFor("هاتف A10")
        click("هاتف A10")
        type("السيريال / IMEI", "SN-777")
        save("حفظ", "إضافة سيريال لصنف")
        waitFor("SN-777")
        // A search with no match hides the serial; the partial number then finds it again.
        type("ابحث بالسيريال أو اسم الصنف", "zzz")
        rule.waitUntil(5_000) { !shows("SN-777") }
        rule.onNode(hasSetTextAction()).performTextReplacement("777")
        waitFor("SN-777")
        // No warranty was typed, so the 12 months come from the default.
        assertEquals(12, erp.getSerials("SN-777").single().warrantyMonths)
    }

    @Test
    fun saleIsReturnedAgainstItsOriginalInvoice() {
        open()
        val p = seedProduct("كابل", "444", qty = 5.0)
        // Sells 2 of the 5 units at 60 each, paid 120. Stock drops to 3, and this sale is invoice
        // 1.
        core.completeSale(listOf(CartLine(p, quantity = 2.0)), 0.0, "كاش", 120.0, null)
        click("المرتجعات")
        click("+ مرتجع")
        waitFor("#1 كابل • 120")
        click("كابل")
        // Picking the original sale fills the refund with its total.
        click("#1 كابل • 120")
        // Returning both units brings the stock back to 5.
        type("الكمية", "2")
        type("اسم العميل", "محمود")
        save("تسجيل المرتجع", "مرتجع مبيعات")
        waitFor("مرتجع #1 • محمود")
        // The card shows the 120 refund as cash and links it to invoice 1.
        assertTrue(shows("المبلغ: 120 • نقدي • فاتورة #1"))
        assertEquals(5.0, core.findProductByBarcode("444")!!.quantity, 0.001)
    }

    // ── rules and refusals ──

    @Test
    fun supplierWithoutANameIsNotSaved() {
        open()
        click("+ مورد")
        type("رقم الهاتف", "0111")
        click("حفظ")
        rule.waitForIdle()
        // The new-supplier dialog stays open, and no supplier row exists.
        assertTrue(shows("مورد جديد"))
        assertTrue(erp.getSuppliers().isEmpty())
    }

    @Test
    fun zeroPaymentIsRefused() {
        open()
        seedSupplier(balance = 300.0)
        waitFor("مورد النور")
        click("سداد")
        type("المبلغ المدفوع", "0")
        click("تسجيل الدفعة")
        // A zero amount is refused: the dialog stays open, no payment row is written and the
        // balance is still 300.
        rule.waitForIdle()
        assertTrue(shows("سداد للمورد"))
        assertTrue(erp.getSupplierPayments().isEmpty())
        assertEquals(300.0, erp.getSuppliers().single().balance, 0.001)
    }

    @Test
    fun emptyInvoiceIsRefusedWithTheRepositoryMessage() {
        open()
        seedSupplier()
        click("المشتريات")
        click("+ فاتورة شراء")
        waitFor("مورد النور")
        click("مورد النور")
        click("حفظ الفاتورة")
        // Idles the main looper so the toast posted by the failed save is shown before it is read.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("أضف صنفاً واحداً على الأقل", ShadowToast.getTextOfLatestToast())
        assertTrue(erp.getPurchases().isEmpty())
    }
}
