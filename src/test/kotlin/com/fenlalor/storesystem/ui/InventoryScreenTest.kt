/*
 * Runs the inventory module of MainActivity under Robolectric on an xlarge screen. Products,
 * accessories and stock audits are created on the screen or seeded through the repositories, and
 * both the list and the stored rows are checked. Every text helper matches by substring, so a
 * summary line can be found by any part of it. Label printing is observed through
 * RecordingPrintManager's job list, and clearing a table through the pending_clear keys in
 * sync_meta.
 */
package com.fenlalor.storesystem.ui

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
@Config(qualifiers = "xlarge", shadows = [LoadingWebView::class, RecordingPrintManager::class])
class InventoryScreenTest {
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * Unlike the other screen tests, composition effects here get a StandardTestDispatcher instead
     * of Dispatchers.Main.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * A getter, so each use builds a new repository on the activity the rule launched; it can only
     * be used once that activity exists.
     */
    private val repo get() = StoreRepository(rule.activity)
    private val erp get() = StoreErpRepository(rule.activity)

    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    /** MainActivity → local login → the inventory tile. */
    private fun open() { rule.loginLocally(); rule.openModule("المخزن") }
    /**
     * Matches by substring, so a short query also hits any longer line that contains it.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }
    private fun waitGone(text: String) = rule.waitUntil(5_000) { !shows(text) }
    /**
     * Clicks the one node containing the text; if two nodes contain it, the click fails.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()
    /**
     * Finds the editable field whose text includes the given label, so fields are matched by label
     * rather than by position.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /** The icon buttons beside a text in the same row (no content description of their own). */
    private fun buttonsBeside(text: SemanticsMatcher) = rule.onAllNodes(hasClickAction() and hasAnySibling(text))
    /**
     * Lists the keys queued for a remote table clear, read straight from sync_meta; use closes
     * both the helper and the cursor.
     */
    private fun pendingClears() = repo.openHelper().use { h ->
        h.readableDatabase.rawQuery("SELECT k FROM sync_meta WHERE k LIKE 'pending_clear:%'", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    }

    /**
     * The charger holds 5 against a minimum of 5, so it is flagged low. The low-stock chip hides
     * the other product, a second click turns the chip off, and a category chip keeps only that
     * category. The all chip resets, and searching barcode 1001 leaves only the charger.
     */
    @Test
    fun productsAreListedSearchedAndFilteredByLowStockAndCategory() {
        open()
        repo.saveProduct(ProductItem(name = "شاحن سامسونج", barcode = "1001", quantity = 5.0, minStock = 5.0, category = "شواحن"))
        repo.saveProduct(ProductItem(name = "جراب ايفون", barcode = "2002", quantity = 20.0, category = "جرابات"))
        waitFor("جراب ايفون")
        // A quantity equal to the minimum already counts as low.
        waitFor("رصيد: 5 ⚠ نقص")
        click("نواقص")
        waitGone("جراب ايفون")
        click("نواقص")
        rule.onNodeWithText("جرابات").performClick()
        waitGone("شاحن سامسونج")
        rule.onNodeWithText("الكل").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("1001")
        waitFor("شاحن سامسونج")
        waitGone("جراب ايفون")
        // Leaves the category chips while the activity lives: torn down with it, they leave a
        // state write behind that no later test of this JVM would see applied.
        click("الإكسسوارات")
        waitFor("لا توجد إكسسوارات كمبيوتر")
    }

    /**
     * Saving shows the retail price and quantity on the product's line. With a single product
     * shown, the Edit and Delete icons are unique, and deleting empties the table with a toast
     * naming the item.
     */
    @Test
    fun productIsAddedEditedAndDeleted() {
        open()
        click("صنف جديد")
        type("اسم الصنف *", "سماعة بلوتوث")
        type("سعر القطاعي", "150")
        type("الكمية", "4")
        click("حفظ")
        waitFor("قطاعي: 150 • رصيد: 4")
        assertEquals(150.0, repo.getProducts("سماعة").single().sellPrice, 0.0)

        rule.onNodeWithContentDescription("Edit").performClick()
        type("سعر القطاعي", "175")
        click("حفظ")
        waitFor("قطاعي: 175")

        rule.onNodeWithContentDescription("Delete").performClick()
        waitGone("سماعة بلوتوث")
        assertTrue(repo.getProducts().isEmpty())
        assertEquals("تم حذف سماعة بلوتوث", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The job name ends in the product id. The label HTML carries the company_name setting, the
     * product name and the barcode between asterisks.
     */
    @Test
    fun productLabelGoesToThePrintServiceWithTheShopName() {
        open()
        erp.saveSetting("company_name", "متجر الاختبار")
        repo.saveProduct(ProductItem(name = "كارت ميموري", barcode = "5005", sellPrice = 120.0))
        waitFor("كارت ميموري")
        rule.onNodeWithContentDescription("Label").performClick()
        // The print job comes from work posted to the main looper, so the looper is drained before
        // the job list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // removeAt takes the job out of the JVM-wide list, since this class clears nothing after
        // each test.
        val (job, doc) = RecordingPrintManager.jobs.removeAt(RecordingPrintManager.jobs.lastIndex)
        assertEquals("Fenlalor_Label_${repo.getProducts().single().id}", job)
        val html = (doc as LoadingWebView.Doc).html!!
        assertTrue(html.contains("متجر الاختبار") && html.contains("كارت ميموري") && html.contains("*5005*"))
    }

    /**
     * A new accessory with no buy price shows buy 0 and a default category. Editing changes the
     * stored sell price, and searching for another name hides the row.
     */
    @Test
    fun accessoryIsAddedSearchedAndEdited() {
        open()
        click("الإكسسوارات")
        click("إكسسوار كمبيوتر جديد")
        type("اسم الإكسسوار *", "ماوس لاسلكي")
        type("البيع", "80")
        type("الكمية", "3")
        click("حفظ")
        waitFor("كابلات وشواحن • شراء: 0 • بيع: 80 • كمية: 3")

        buttonsBeside(hasText("ماوس لاسلكي"))[1].performClick()
        type("البيع", "95")
        click("حفظ")
        waitFor("بيع: 95")
        assertEquals(95.0, erp.getAccessories("ماوس").single().sellPrice, 0.0)

        rule.onNode(hasSetTextAction()).performTextReplacement("كيبورد")
        waitGone("ماوس لاسلكي")
    }

    /**
     * Moving the accessory to stock creates a product with its quantity of 2 and raises the stock
     * tab count to 1; after that the accessory is deleted.
     */
    @Test
    fun accessoryMovesIntoMainStockAndIsDeleted() {
        open()
        click("الإكسسوارات")
        erp.saveAccessory(com.fenlalor.storesystem.data.model.ComputerAccessoryItem(accessoryName = "هارد 1 تيرا", buyPrice = 900.0, sellPrice = 1100.0, quantity = 2.0))
        waitFor("هارد 1 تيرا")
        rule.onNodeWithContentDescription("نقل للمخزن").performClick()
        waitFor("المخزن (1)")
        assertEquals(2.0, repo.getProducts("هارد").single().quantity, 0.0)
        assertEquals("تم نقل هارد 1 تيرا للمخزن الرئيسي ✓", ShadowToast.getTextOfLatestToast())

        buttonsBeside(hasText("هارد 1 تيرا"))[2].performClick()
        waitFor("لا توجد إكسسوارات كمبيوتر")
        assertTrue(erp.getAccessories().isEmpty())
    }

    /**
     * Counting starts at the book quantity of 3, and one raise gives a difference of +1. Applying
     * the audit writes 4 to the product, and the details show 3 before 4.
     */
    @Test
    fun stockAuditCountsAppliesAndShowsItsLines() {
        open()
        repo.saveProduct(ProductItem(name = "كابل USB", quantity = 3.0))
        waitFor("المخزن (1)")
        click("الجرد الفعلي")
        click("بدء جلسة جرد فعلي")
        waitFor("دفتري: 3")
        buttonsBeside(hasText("دفتري", substring = true))[1].performClick()
        waitFor("فرق: +1")
        click("اعتماد الجرد")
        waitFor("1 صنف - جرد فعلي من الهاتف")
        assertEquals(4.0, repo.getProducts().single().quantity, 0.0)

        click("التفاصيل")
        waitFor("دفتري 3 ← فعلي 4")
        click("إغلاق")
    }

    /**
     * Two decrements from 1 stop at 0 rather than -1, so the difference is -1. Flipping the toggle
     * before applying stores the audit unfinalized: the stock stays at 1 while the line keeps the
     * counted 0.
     */
    @Test
    fun countNeverGoesBelowZeroAndAnUnappliedAuditLeavesTheStock() {
        open()
        repo.saveProduct(ProductItem(name = "بطارية", quantity = 1.0))
        waitFor("المخزن (1)")
        click("الجرد الفعلي")
        click("بدء جلسة جرد فعلي")
        waitFor("دفتري: 1")
        repeat(2) { buttonsBeside(hasText("دفتري", substring = true))[0].performClick() }
        waitFor("فرق: -1")
        rule.onNode(isToggleable()).performClick()
        click("اعتماد الجرد")
        waitFor("1 صنف")
        assertEquals(1.0, repo.getProducts().single().quantity, 0.0)
        val audit = erp.getStockAudits().single()
        assertFalse(audit.finalized)
        assertEquals(0.0, erp.getAuditLines(audit.id).single().actualQty, 0.0)
    }

    /**
     * Emptying the products tab removes every product and queues exactly one clear, under
     * pending_clear:products.
     */
    @Test
    fun productsTableIsClearedAndTheClearIsQueuedForSync() {
        open()
        repo.saveProduct(ProductItem(name = "شاشة", quantity = 1.0))
        waitFor("شاشة")
        click("حذف الكل")
        click("تفريغ الجدول")
        waitFor("لا توجد أصناف مطابقة")
        assertTrue(repo.getProducts().isEmpty())
        assertEquals(listOf("pending_clear:products"), pendingClears())
    }

    /** The audits live in the local table "audits" and sync under the remote key "stock_audits". */
    @Test
    fun clearingTheAuditsTabEmptiesTheLocalAuditsTableUnderTheRemoteKey() {
        // An audit with no counts is seeded so the tab has one session to clear; the queued key
        // must be the one below, not one built from the local table name.
        open()
        repo.saveProduct(ProductItem(name = "شاشة", quantity = 1.0))
        erp.createAndApplyStockAudit(emptyMap(), repo.getProducts(), false, "")
        click("الجرد الفعلي")
        waitFor("جرد 1")
        click("حذف الكل")
        click("تفريغ الجدول")
        waitFor("لا توجد جلسات جرد مسجلة")
        assertTrue(erp.getStockAudits().isEmpty())
        assertEquals(listOf("pending_clear:stock_audits"), pendingClears())
    }
}
