/*
 * Drives the Excel and barcode tools module of MainActivity under Robolectric: CSV import of
 * products and customers, template and dataset export, and the barcode label sheet. Imports go
 * through pick(), which writes a file to the cache dir and returns it as the result of the file
 * picker the screen started. Exports go through shared(), which unwraps the chooser intent and
 * reads the named file under cache/exports. Results are checked in StoreRepository and
 * StoreErpRepository, in toasts, on screen and in RecordingPrintManager.jobs.
 */
package com.fenlalor.storesystem.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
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
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class ExcelBarcodeToolsScreenTest {
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val core = StoreRepository(app)
    private val erp = StoreErpRepository(app)

    // FileProvider keeps each authority's roots, built from the first test's cache dir, in a static
    // map; each Robolectric test has a new cache dir, so the map is cleared before every test.
    @Before fun clearFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    /**
     * jobs is shared across tests, so it is emptied after each one.
     */
    @After fun tearDown() { SyncCoordinator.stopForegroundLoop(); RecordingPrintManager.jobs.clear() }

    private fun open() { rule.loginLocally(); rule.openModule("Excel والباركود") }
    /**
     * Scrolls first so controls below the visible part can be tapped.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun wait(cond: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Matches the whole text exactly, not as a substring.
     */
    private fun waitText(text: String) = wait { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Picks a CSV file through the file picker the screen launched: the result comes back with the file's uri. */
    private fun pick(name: String, text: String) {
        val file = File(app.cacheDir, name).apply { writeText(text) }
        click("اختيار ملف CSV")
        val shadow = shadowOf(rule.activity)
        // Takes the intent the screen started for a result and answers that request with RESULT_OK
        // and the file's uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The shared file of the last chooser: its name and what was written to cache/exports. */
    private fun shared(): Pair<String, String> {
        // The chooser wraps the send intent in EXTRA_INTENT; !! fails the test if none was
        // started.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fenlalor.storesystem.fileprovider", uri.authority)
        // The subject carries the file name used to find the written file.
        val name = send.getStringExtra(Intent.EXTRA_SUBJECT)!!
        return name to File(app.cacheDir, "exports/$name").readText()
    }

    @Test fun productsCsvIsPreviewedAndImported_bomSemicolonsAndHeadersMatched() {
        core.saveProduct(ProductItem(name = "شاحن قديم", barcode = "622100001", sellPrice = 100.0, quantity = 1.0))
        open()
        // BOM, ';' separator, headers in another order; the barcode matches the stored charger.
        pick("items.csv", "\uFEFFالكمية;الباركود;اسم الصنف;نص جملة;جملة;سعر البيع\r\n7;622100001;شاحن 65W;310;280;350\r\n3;;سماعة;0;0;480\r\n")
        waitText("الملف المختار: items.csv")
        // Two data rows follow the header, so two are ready.
        waitText("عدد الصفوف الجاهزة للاستيراد: 2 سجل")
        click("تنفيذ الاستيراد الآن والمزامنة")
        // The first row's barcode finds the stored product, which is updated; the second has none
        // and is added, giving +1 new, 1 updated, 0 ignored.
        waitText("تم استيراد الأصناف بنجاح: +1 جديد • 1 محدّث (0 متجاهل)")
        val charger = core.findProductByBarcode("622100001")!!
        // Columns are matched by header: 7 goes to quantity, 310 to halfWholesalePrice, 280 to
        // wholesalePrice and 350 to sellPrice, and the name is replaced.
        assertEquals(listOf("شاحن 65W", "350.0", "310.0", "280.0", "7.0"), listOf(charger.name, "${charger.sellPrice}", "${charger.halfWholesalePrice}", "${charger.wholesalePrice}", "${charger.quantity}"))
        assertEquals(480.0, core.getProducts("سماعة").single().sellPrice, 0.0)
        // After the import the execute button is gone.
        assertEquals(0, rule.onAllNodesWithText("تنفيذ الاستيراد الآن والمزامنة").fetchSemanticsNodes().size)
    }

    @Test fun customersCsvIsImported_tabsAndEnglishHeaders() {
        erp.saveCustomer(CustomerItem(name = "أحمد محمود", phone = "01001234567", address = "القاهرة"))
        open()
        click("استيراد عملاء")
        // Tab-separated, with English headers in another order: the first row's phone matches the
        // saved customer, the second has only a name and the third only a credit limit of 9.
        pick("clients.csv", "Phone\tName\tCredit limit\n01001234567\tأحمد م.\t5000\n\tمحمد علي\t\n\t\t9\n")
        waitText("عدد الصفوف الجاهزة للاستيراد: 3 سجل")
        click("تنفيذ الاستيراد الآن والمزامنة")
        // All three rows were ready, yet only two change: the phone match is updated and the named
        // row added.
        waitText("تم استيراد العملاء بنجاح: +1 جديد • 1 محدّث")
        val ahmed = erp.getCustomers("01001234567").single()
        // The match takes the new name and the 5000 limit, and keeps its stored address, which the
        // file lacks.
        assertEquals(listOf("أحمد م.", "القاهرة", "5000.0"), listOf(ahmed.name, ahmed.address, "${ahmed.creditLimit}"))
        assertEquals(1, erp.getCustomers("محمد علي").size)
    }

    @Test fun emptyFileIsRefused() {
        open()
        // Whitespace and a line break count as empty: a toast is shown and no chosen-file label
        // appears.
        pick("empty.csv", " \r\n")
        wait { ShadowToast.getTextOfLatestToast() == "تعذر قراءة الملف أو الملف فارغ" }
        assertEquals(0, rule.onAllNodesWithText("الملف المختار", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun templateIsShared() {
        open()
        click("استيراد عملاء")
        click("قالب جاهز")
        val (name, csv) = shared()
        assertEquals("Fenlalor_Customers_Template.csv", name)
        // The template starts with a BOM and then the header row.
        assertTrue(csv.startsWith("\uFEFFاسم العميل,رقم الهاتف"))
    }

    @Test fun datasetIsExportedAndShared() {
        erp.saveCustomer(CustomerItem(name = "سارة", phone = "01112223334", creditLimit = 2000.0))
        open()
        rule.onNodeWithText("تصدير Excel").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("العملاء والائتمان"))
        // The dataset's export button is the clickable sibling of its label, reached after
        // scrolling the list to it.
        rule.onNode(hasText("تصدير") and hasClickAction() and hasAnySibling(hasText("العملاء والائتمان"))).performClick()
        // Waits for the chooser before shared() reads it.
        wait { shadowOf(app).peekNextStartedActivity() != null }
        val (name, csv) = shared()
        assertTrue(name.endsWith(".csv") && name.contains("_Customers_"))
        // lines()[1] is the first row after the header: name, then phone.
        assertTrue(csv.lines()[1].startsWith("سارة,01112223334,"))
    }

    // The print controls stand above the product list: on Robolectric's default 470dp-high screen they
    // leave the list no height, so this test takes a taller screen.
    @Config(qualifiers = "+h720dp")
    @Test fun barcodeSheetIsPrintedForTheChosenCopies_nothingChosenCannotPrint() {
        // The last assertion expects this company name to be absent once the toggle below is
        // tapped.
        erp.saveSetting("company_name", "متجر النور")
        core.saveProduct(ProductItem(name = "كابل", barcode = "777", sellPrice = 45.0))
        core.saveProduct(ProductItem(name = "جراب", barcode = "888", sellPrice = 60.0))
        open()
        rule.onNodeWithText("طباعة باركود (0)").performClick()
        waitText("كابل")
        // With nothing chosen, the print button counts 0 and is disabled.
        rule.onNodeWithText("🖨 طباعة 0 ملصق باركود (0 صنف)").assertIsNotEnabled()
        val plus = rule.onNode(hasText("+") and hasAnySibling(hasText("777 •", substring = true)))
        // Two taps on the plus beside barcode 777 choose two copies of one product: 2 labels, 1
        // product.
        plus.performClick(); plus.performClick()
        rule.onAllNodes(isToggleable() and hasAnySibling(hasText("اسم المحل")))[0].performClick()
        rule.onNodeWithText("🖨 طباعة 2 ملصق باركود (1 صنف)").performClick()
        wait { RecordingPrintManager.jobs.isNotEmpty() }
        val (job, doc) = RecordingPrintManager.jobs.last()
        val html = (doc as LoadingWebView.Doc).html!!
        assertTrue(job.startsWith("Fenlalor_Barcodes_"))
        // Two copies must give exactly two occurrences of the barcode between asterisks, and the
        // unchosen product must be absent.
        assertEquals(2, Regex("\\*777\\*").findAll(html).count())
        assertTrue(!html.contains("جراب") && !html.contains("متجر النور") && html.contains("width:190px"))
    }
}
