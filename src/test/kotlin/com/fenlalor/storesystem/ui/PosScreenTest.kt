/*
 * Exercises the point-of-sale module from local login down to the stored sales. Products,
 * customers, promo codes and serials are written to StoreRepository and StoreErpRepository, the
 * POS tile is opened, the Compose screen is driven, and the outcome is read back from the
 * repositories. Products sit in a scrollable list, so the helpers scroll a product into view
 * before matching or tapping it. The wait helpers poll for five seconds, idling the main looper
 * where toasts or print work must run. Scanner results, printed documents, WhatsApp links and
 * Bluetooth bytes are captured through activity shadows, RecordingPrintManager and a socket output
 * stream. The @After hook keeps the sync loop and recorded print jobs from carrying into the next
 * test.
 */
package com.fenlalor.storesystem.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.google.zxing.client.android.Intents
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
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

/** The POS jobs from the start: local login, the POS tile, then the screen down to the repositories (AnyThreadToast: CustomersDebtsScreenTest.kt). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class, LoadingWebView::class, RecordingPrintManager::class])
class PosScreenTest {
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * Unlike a queued test dispatcher, Dispatchers.Main runs composition effects on the main
     * looper itself.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * The repositories are lazy because rule.activity is only available after the rule has
     * launched the activity, which is first needed inside a test.
     */
    private val repo by lazy { StoreRepository(rule.activity) }
    private val erp by lazy { StoreErpRepository(rule.activity) }

    /**
     * Both the sync loop and the print job list are shared beyond a single test, so they are reset
     * after each one.
     */
    @After fun stop() { SyncCoordinator.stopForegroundLoop(); RecordingPrintManager.jobs.clear() }

    private fun product(name: String, barcode: String, category: String = ""): ProductItem {
        // Sell price 100, wholesale 80, buy 60 and stock 5 are the figures behind the totals and
        // profits asserted below.
        repo.saveProduct(ProductItem(name = name, barcode = barcode, buyPrice = 60.0, sellPrice = 100.0, wholesalePrice = 80.0, quantity = 5.0, category = category))
        // The product is returned as read back from the repository, so fields the repository fills
        // in are present. addSerial uses this copy.
        return repo.findProductByBarcode(barcode)!!
    }

    private fun openPos() { rule.loginLocally(); rule.openModule("نقطة البيع") }
    /**
     * Uses substring matching on the unmerged tree, so text inside merged cards and longer labels
     * is still found.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shown(text) }
    private fun waitToast(text: String) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }
    /**
     * The product list is the scrollable node that has a vertical axis range. onNode requires
     * exactly one such node.
     */
    private val list get() = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * Retries the scroll until it succeeds and the text is present. runCatching absorbs failures
     * while the list is still loading.
     */
    private fun see(text: String) = rule.waitUntil(5_000) { runCatching { list.performScrollToNode(hasText(text, substring = true)) }.isSuccess && shown(text) }
    /**
     * Returns the list to its first item before the controls above the products are used.
     */
    private fun top() = list.performScrollToIndex(0)
    private fun click(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).performClick()
    /**
     * Product cells are tapped by content description. The trailing comma anchors the end of the
     * name within that description.
     */
    private fun tapProduct(name: String) { see(name); rule.onNodeWithContentDescription("$name,", substring = true).performClick() }
    /**
     * Clears the field before typing, because fields such as quantity and unit price start with a
     * value.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).run { performTextClearance(); performTextInput(value) }
    private fun sell(name: String) { tapProduct(name); click("الدفع وإصدار الفاتورة"); saveSale() }
    /**
     * Waits for the invoice-number text that appears once the sale is saved.
     */
    private fun saveSale() { click("حفظ وإصدار الفاتورة"); waitFor("فاتورة رقم") }

    @Test
    fun searchesByNameOrBarcodeAndFiltersByCategory() {
        product("سماعة", "777", "إكسسوار"); product("شاحن", "888", "شواحن")
        openPos(); see("شاحن"); top()
        rule.onNode(hasSetTextAction()).performTextInput("888")
        // Typing barcode 888 must leave only the charger, so search covers barcodes as well as
        // names.
        rule.waitUntil(5_000) { !shown("سماعة") }
        rule.onNode(hasSetTextAction()).performTextClearance()
        click("إكسسوار")
        see("سماعة"); rule.waitUntil(5_000) { !shown("شاحن") }
    }

    @Test
    fun scannedBarcodeGoesIntoTheCartAndAnUnknownOneIntoTheSearch() {
        product("سماعة", "777")
        openPos(); see("سماعة"); top()
        val activity = shadowOf(rule.activity)
        // A known code is added to the cart with a toast. An unknown code triggers a not-found
        // toast.
        for ((code, toast) in listOf("777" to "أُضيف للسلة: سماعة", "123" to "لم يُعثر على باركود 123")) {
            rule.onNodeWithContentDescription("مسح باركود").performClick()
            // Intents.Scan.RESULT is the ZXing extra that carries the scanned text.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
            waitToast(toast)
        }
        // The unknown code stays in the search field, and the cart still holds only the one
        // scanned item.
        rule.onNode(hasSetTextAction() and hasText("123")).assertExists()
        see("السلة (1)")
    }

    @Test
    fun addsAtTheWholesaleTierAndChangesTheQuantity() {
        product("سماعة", "777")
        openPos()
        click("جملة")
        tapProduct("سماعة"); tapProduct("سماعة")
        // With the wholesale tier chosen, two taps give 2 × 80 = 160.
        see("2 × 80 = 160")
        click("2 × 80", substring = true)
        type("الكمية", "3"); type("سعر الوحدة", "75")
        click("تحديث")
        // Editing the line to quantity 3 at 75 gives 3 × 75 = 225.
        see("3 × 75 = 225")
    }

    @Test
    fun picksTheSerialSoldAndTheSaleMarksItSold() {
        erp.addSerial(product("هاتف", "999"), "356000111", 12)
        openPos()
        tapProduct("هاتف")
        see("السلة ("); rule.onNodeWithContentDescription("IMEI").performClick()
        waitFor("356000111"); click("356000111")
        see("IMEI: 356000111")
        click("الدفع وإصدار الفاتورة"); saveSale()
        // Saving the sale marks the chosen serial as sold in the ERP store.
        assertEquals("مباع", erp.getSerials("356000111").single().status)
    }

    @Test
    fun creditSaleToTheChosenCustomerBecomesHisDebt() {
        erp.saveCustomer(CustomerItem(name = "أحمد", phone = "0100"))
        product("سماعة", "777")
        openPos(); see("أحمد")
        click("أحمد")
        tapProduct("سماعة")
        click("الدفع وإصدار الفاتورة")
        click("آجل")
        // Choosing credit sets the paid amount to 0.
        rule.onNode(hasSetTextAction() and hasText("0")).assertExists()
        saveSale()
        // The whole 100 becomes the customer's balance, and nothing enters the safe.
        assertEquals(100.0, erp.getCustomers().single().balance, 0.001)
        assertEquals(0.0, repo.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun promoCodeIsCheckedAndAddsToTheManualDiscount() {
        erp.savePromoCode(PromoCodeItem(code = "SAVE10", discValue = 10.0))
        product("سماعة", "777")
        openPos()
        tapProduct("سماعة")
        click("الدفع وإصدار الفاتورة")
        type("كود خصم", "WRONG"); click("تطبيق")
        waitToast("كود الخصم غير صالح")
        // The lower-case "save10" is accepted, so code matching ignores case. A 10 discount on 100
        // leaves 90.
        type("كود خصم", "save10"); click("تطبيق")
        waitFor("الصافي: 90")
        type("خصم يدوي", "5")
        // The manual discount adds to the promo: 100 − 10 − 5 = 85. That value is stored as the
        // total, and the code's use count becomes 1.
        waitFor("الصافي: 85")
        saveSale()
        assertEquals(85.0, repo.getSales().single().total, 0.001)
        assertEquals(1, erp.getPromoCodes().single().uses)
    }

    @Test
    fun saleOfTwoPiecesAtCostMakesNoProfitToday() {
        product("سماعة", "777")
        openPos()
        tapProduct("سماعة"); tapProduct("سماعة")
        click("2 × 100", substring = true)
        type("سعر الوحدة", "60")
        click("تحديث")
        see("2 × 60 = 120")
        click("الدفع وإصدار الفاتورة"); saveSale()
        // The unit price is set to 60, the buy price, so the profit is 2 × (60 − 60) = 0.
        assertEquals(0.0, repo.getDashboardSummary().todayProfit, 0.001)
    }

    @Test
    fun cashSaleLowersTheStockShownOnTheScreen() {
        product("سماعة", "777")
        openPos(); see("5")
        sell("سماعة")
        click("إغلاق")
        // After the sale the stock shown drops from 5 to 4, and the sale and the safe each record
        // 100 received.
        see("سماعة"); rule.waitUntil(5_000) { !shown("5") && shown("4") }
        assertEquals(100.0, repo.getSales().single().cashReceived, 0.001)
        assertEquals(100.0, repo.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun cashPaidOverTheNetPutsOnlyTheNetIntoTheSafe() {
        product("سماعة", "777")
        openPos()
        tapProduct("سماعة")
        click("الدفع وإصدار الفاتورة")
        type("المبلغ المدفوع", "120")
        saveSale()
        // Paying 120 on a net of 100 records change of 20.
        assertEquals(20.0, repo.getSales().single().cashChange, 0.001)
        click("إغلاق")
        rule.onNodeWithContentDescription("رجوع").performClick()
        click("الرئيسية")
        rule.waitUntil(5_000) { shown("رصيد الخزينة") }
        // Only the net 100 enters the safe, and the dashboard shows no 120.
        assertEquals(100.0, repo.getDashboardSummary().safeBalance, 0.001)
        assertTrue(!shown("120"))
    }

    @Test
    fun emptyCartIsRefused() {
        openPos()
        click("الدفع وإصدار الفاتورة"); click("حفظ وإصدار الفاتورة")
        // An empty cart is refused with a toast, and no sale is stored.
        waitToast("السلة فارغة")
        assertTrue(repo.getSales().isEmpty())
    }

    @Test
    fun receiptGoesToThePrintServiceAndToWhatsApp() {
        RecordingPrintManager.jobs.clear()
        product("سماعة", "777")
        openPos(); sell("سماعة")
        click("PDF / A4")
        // Idling the looper lets the WebView load and print calls run before the job list is
        // checked.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); RecordingPrintManager.jobs.isNotEmpty() }
        assertTrue((RecordingPrintManager.jobs.single().second as LoadingWebView.Doc).html!!.contains("سماعة"))
        click("واتساب")
        val uri = shadowOf(rule.activity).nextStartedActivity.data!!
        assertEquals("wa.me", uri.host)
        // The WhatsApp text lists each line as "name × qty = total".
        assertTrue(uri.getQueryParameter("text")!!.contains("سماعة × 1 = 100"))
    }

    @Test
    fun bluetoothReceiptRemembersThePrinterChosen() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        // A single bonded device with this MAC is what the printer picker lists.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val sent = ByteArrayOutputStream()
        // Socket writes go into sent, so the wait below can tell that receipt bytes were sent.
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = sent.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = sent.write(b, off, len)
        })
        product("سماعة", "777")
        openPos(); sell("سماعة")
        click("بلوتوث 80mm")
        waitFor("00:11:22:33:44:55"); click("00:11:22:33:44:55", substring = true)
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); sent.size() > 0 }
        // Choosing the printer stores its MAC in the bt_printer_mac setting.
        assertEquals("00:11:22:33:44:55", erp.getSetting("bt_printer_mac"))
    }

    @Test
    fun quotationOfTheCartGoesToThePrintService() {
        RecordingPrintManager.jobs.clear()
        product("سماعة", "777")
        openPos()
        tapProduct("سماعة")
        click("عرض سعر")
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); RecordingPrintManager.jobs.isNotEmpty() }
        val (job, doc) = RecordingPrintManager.jobs.single()
        // The quotation prints under the job name "عرض سعر" and stores no sale.
        assertEquals("عرض سعر", job)
        assertTrue((doc as LoadingWebView.Doc).html!!.contains("سماعة"))
        assertTrue(repo.getSales().isEmpty())
    }
}
