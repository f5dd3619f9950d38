/*
 * Drives the reports, executive dashboard, item ledger and branches screens end to end under
 * Robolectric. Each test seeds rows through the repositories, logs in locally and opens a module
 * tile, then reads or acts on the Compose semantics tree and checks the repositories again. Sales
 * are made with product and sell, and backdateSales rewrites their dates in the database so the
 * range chips can be checked against older and newer rows. The wait helpers poll for up to five
 * seconds because screens load their data after the first frame.
 */
package com.fenlalor.storesystem.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.BranchItem
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test launches a fresh MainActivity through the Compose rule, so the repository objects
 * below are created again for every test.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReportsBranchesScreensTest {
    /**
     * Order -2 makes this rule wrap the Compose rule, so it is in place before the activity is
     * launched.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because rule.activity exists only after the rule has launched the activity, so the
     * first use must be inside a test body.
     */
    private val core by lazy { StoreRepository(rule.activity) }
    private val studio by lazy { EnterpriseStudiosRepository(rule.activity) }

    /**
     * Stops the sync coordinator's foreground loop after every test so it does not keep running
     * into the next test.
     */
    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    /** MainActivity → local login → the module's tile. */
    private fun open(tile: String) {
        rule.loginLocally()
        rule.openModule(tile)
    }

    /**
     * Counts every matching node, so repeated text does not throw as a single-node lookup would.
     * Use substring = false where a short figure such as 500 must not also match a longer figure
     * that contains it.
     */
    private fun shows(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = true) = rule.waitUntil(5_000) { shows(text, substring) }
    /**
     * Matches the screen's vertically scrollable list. Lazy lists compose only visible rows, so a
     * row lower down is found only after scrolling to it.
     */
    private val list = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /** Waits until the screen's list holds the text, scrolled into view. */
    private fun waitInList(text: String) = rule.waitUntil(5_000) { runCatching { rule.onNode(list).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Clicks the i-th selectable node holding the text. On the transfer dialog the same branch
     * name is a chip in both the origin and the destination rows, and index 0 or 1 chooses between
     * them.
     */
    private fun chip(text: String, i: Int = 0) = rule.onAllNodes(hasText(text, substring = true) and isSelectable())[i].performClick()
    /**
     * Finds the text field whose label matches and replaces its whole content rather than
     * appending to it.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Clicks a dialog's button, then waits until no node holds the dialog's title, which means the
     * dialog has closed. On the branch dialog the title equals the button text, so both vanish
     * together.
     */
    private fun save(button: String, title: String) { click(button); rule.waitUntil(5_000) { !shows(title) } }
    /**
     * Lets the UI settle after the click, then requires the title to remain; an open dialog is how
     * a refused save shows.
     */
    private fun refused(button: String, title: String) { click(button); rule.waitForIdle(); assertTrue(shows(title)) }

    /**
     * Saved at buy price 300, sell price 500 and quantity 10. The returned id is used to read the
     * row back as stored.
     */
    private fun product(name: String): ProductItem {
        val id = core.saveProduct(ProductItem(name = name, barcode = name, buyPrice = 300.0, sellPrice = 500.0, quantity = 10.0))
        return core.getProducts().first { it.id == id }
    }

    /**
     * Completes a one-line sale paid in full (sell price times quantity) and returns the new
     * sale's id, which the screens show after a hash sign. A failed sale throws here.
     */
    private fun sell(p: ProductItem, qty: Double = 1.0) =
        core.completeSale(listOf(CartLine(p, quantity = qty)), 0.0, "كاش", p.sellPrice * qty, null).getOrThrow().first.id

    /** Moves every sale to 2020, out of the 30-day range. */
    private fun backdateSales() = core.openHelper().use { it.writableDatabase.execSQL("UPDATE sales SET sale_date='2020-01-01 10:00:00'") }

    @Test
    fun salesAreListedAndSearched() {
        val a = sell(product("شاحن سامسونج"))
        val b = sell(product("سماعة بلوتوث"))
        open("التقارير")
        waitInList("فاتورة #$b")
        waitInList("فاتورة #$a")
        rule.onNode(hasSetTextAction()).performTextReplacement("سماعة")
        // With the search text set, this wait succeeds only when scrolling to sale a fails, that
        // is, when the filter has dropped it. Sale b must still be found afterwards.
        rule.waitUntil(5_000) { runCatching { rule.onNode(list).performScrollToNode(hasText("فاتورة #$a")) }.isFailure }
        waitInList("فاتورة #$b")
    }

    @Test
    fun breakdownFollowsTheRange() {
        sell(product("شاحن سامسونج"))
        backdateSales()
        open("التقارير")
        // The safe balance (500) counts all time, so it shows once the 30-day breakdown has loaded.
        waitFor("500", substring = false)
        // The sell price of 500 minus the buy price of 300 gives 200. The backdated sale lies
        // outside the default 30-day range, so 200 must not appear yet.
        assertFalse(shows("200", substring = false))
        // Choosing the all-time chip brings the backdated sale back into the breakdown.
        chip("الكل")
        waitFor("200", substring = false)
    }

    @Test
    fun saleDetailsOpenFromItsCard() {
        val id = sell(product("شاحن سامسونج"), 2.0)
        open("التقارير")
        waitInList("فاتورة #$id")
        click("فاتورة #$id")
        waitFor("تفاصيل الفاتورة #$id")
        // Two units at 500 give 1,000, shown with a thousands separator.
        assertTrue(shows("شاحن سامسونج × 2 = 1,000"))
    }

    @Test
    fun executiveDashboardFollowsTheRange() {
        val p = product("شاحن سامسونج")
        sell(p)
        backdateSales()
        // Only this two-unit sale stays in range, so the range view shows one invoice and 2 units.
        // All time adds the backdated single unit, giving two invoices and 3 units.
        sell(p, 2.0)
        open("لوحة القيادة التنفيذية")
        waitFor("المبيعات (1 فاتورة)")
        waitInList("1. شاحن سامسونج × 2")
        // The chip sits lower in the scrolling content, so it is scrolled into view before the
        // click.
        waitInList("الكل")
        chip("الكل")
        waitInList("المبيعات (2 فاتورة)")
        waitInList("1. شاحن سامسونج × 3")
    }

    @Test
    fun itemMovementShowsTheProductsLedger() {
        val p = product("شاحن سامسونج")
        val id = sell(p, 3.0)
        // A second product gives the ledger screen more than one product chip, so the choice made
        // below matters.
        product("سماعة بلوتوث")
        open("كارت الصنف")
        waitFor("شاحن سامسونج")
        chip("شاحن سامسونج")
        waitFor("فاتورة #$id")
        // The expected balance is -3. Only the sale's 3 outgoing units count, not the 10 the
        // product was saved with.
        assertTrue(shows("صادر: 3 • الرصيد: -3"))
    }

    @Test
    fun branchIsAddedEditedThenDeleted() {
        open("الفروع")
        click("فرع جديد")
        type("اسم الفرع *", "فرع المعادي")
        // The code is typed so that the card subtitle, code then manager, can be checked exactly.
        type("كود الفرع (تلقائي إذا تُرك فارغاً)", "BR-7")
        type("مدير الفرع", "أحمد")
        save("حفظ الفرع", "حفظ الفرع")
        waitFor("BR-7 • أحمد")
        click("فرع المعادي")
        type("اسم الفرع *", "فرع حلوان")
        save("حفظ الفرع", "حفظ الفرع")
        waitFor("فرع حلوان")
        // The edit changed only the name; the code typed at creation is kept.
        assertEquals(listOf("فرع حلوان" to "BR-7"), studio.getBranches().map { it.branchName to it.branchCode })
        // The card's second icon button deletes the branch.
        rule.onAllNodes(hasClickAction() and hasParent(hasText("فرع حلوان", substring = true)))[1].performClick()
        waitFor("لا توجد فروع مضافة")
        assertTrue(studio.getBranches().isEmpty())
    }

    @Test
    fun branchWithoutANameIsRefused() {
        open("الفروع")
        click("فرع جديد")
        type("مدير الفرع", "أحمد")
        refused("حفظ الفرع", "حفظ الفرع")
        assertTrue(studio.getBranches().isEmpty())
    }

    private fun seedBranches() {
        // The first branch is marked main, and neither branch has branch stock yet.
        studio.saveBranch(BranchItem(branchName = "فرع أ", isMain = true))
        studio.saveBranch(BranchItem(branchName = "فرع ب"))
        product("شاحن سامسونج")
    }

    @Test
    fun stockTransferFillsTheBranchStockAndIsLogged() {
        seedBranches()
        open("الفروع")
        click("تحويل مخزون")
        waitFor("شاحن سامسونج (10)")
        // Index 0 picks the origin row's chip and index 1 the destination row's chip.
        chip("فرع أ", 0)
        chip("فرع ب", 1)
        chip("شاحن سامسونج (10)")
        type("الكمية المحوّلة *", "4")
        type("ملاحظات", "تغذية الفرع")
        // The dialog's title, not the button text, is what must disappear.
        save("تنفيذ التحويل", "تحويل مخزون بين الفروع")
        click("سجل التحويلات")
        waitFor("شاحن سامسونج × 4")
        assertTrue(shows("فرع أ ← فرع ب"))
        click("أرصدة الفروع")
        waitFor("فرع ب • الكمية: 4")
        // Only one branch stock row exists after the transfer: the destination's 4 units.
        assertEquals(listOf(4.0), studio.getBranchStock().map { it.quantity })
    }

    @Test
    fun transferBeyondTheOriginBranchStockMovesOnlyWhatItHolds() {
        seedBranches()
        // Sorted by id, so a is the first branch saved and b the second. The destructuring needs
        // at least two branches.
        val (a, b) = studio.getBranches().sortedBy { it.id }
        // Puts 4 units into the second branch through the repository before the screen opens.
        studio.createStockTransfer(a, b, core.getProducts().single(), 4.0, "")
        open("الفروع")
        click("تحويل مخزون")
        waitFor("شاحن سامسونج (10)")
        chip("فرع ب", 0)
        chip("فرع أ", 1)
        chip("شاحن سامسونج (10)")
        // Asks for 6 units from a branch that holds 4. The expected result is that all 4 move and
        // the origin is left at 0, not at a negative quantity.
        type("الكمية المحوّلة *", "6")
        save("تنفيذ التحويل", "تحويل مخزون بين الفروع")
        assertEquals(mapOf("فرع أ" to 4.0, "فرع ب" to 0.0), studio.getBranchStock().associate { it.branchName to it.quantity })
    }

    @Test
    fun transferWithoutAQuantityIsRefused() {
        seedBranches()
        open("الفروع")
        click("تحويل مخزون")
        waitFor("شاحن سامسونج (10)")
        chip("فرع أ", 0)
        chip("فرع ب", 1)
        chip("شاحن سامسونج (10)")
        // No quantity was typed, so the save must be refused and no transfer row written.
        refused("تنفيذ التحويل", "تحويل مخزون بين الفروع")
        assertTrue(studio.getStockTransfers().isEmpty())
    }
}
