/*
 * Drives the finance, audit and messaging screens of MainActivity under Robolectric. Data is
 * seeded through three repositories, and the tests check both what the screens show and what they
 * wrote back. Each test logs in locally, opens a module tile and then acts through small helpers.
 * These helpers poll the semantics tree while draining the main looper, so work a screen posts
 * after IO lands before a check. Printing is observed through RecordingPrintManager's job list,
 * and sharing through the shadow application's started activities.
 */
package com.fenlalor.storesystem.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.After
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
class FinanceAuditStudiosScreensTest {
    // Effects run on the main thread, as under the app's own dispatcher, so the screens' toasts
    // after IO work come from the main looper.
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * The choreographer rule has the lower order, so it wraps this rule and is in place before the
     * activity launches.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Built on the same Application the activity uses, so data seeded here is what the screens
     * load, and what they save can be read back for assertions.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val core = StoreRepository(app)
    private val erp = StoreErpRepository(app)
    private val studio = EnterpriseStudiosRepository(app)

    // The print service stand-in keeps its jobs for the whole JVM; its own test expects them empty.
    @After fun tearDown() { SyncCoordinator.stopForegroundLoop(); RecordingPrintManager.jobs.clear() }

    /**
     * Every test starts here, with a local login and then a tap on the module tile named by tile.
     */
    private fun open(tile: String) { rule.loginLocally(); rule.openModule(tile) }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Clicks a node of a list, scrolled into view first. */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()
    /** Waits for a condition while the main looper runs what the screen posted to it. */
    private fun wait(cond: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * With sub set, a node that merely contains the text also counts, which tab titles ending in a
     * count need.
     */
    private fun waitText(text: String, sub: Boolean = false) = wait { rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = wait { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Only the newest toast is compared, so the wait ends as soon as the latest toast matches,
     * whatever came before it.
     */
    private fun waitToast(text: String) = wait { ShadowToast.getTextOfLatestToast() == text }
    /** Waits until the screen's list holds this text, and scrolls it into view. */
    private fun scrollTo(text: String) = wait { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
    /** The buttons of the card that shows this title (template card: send, edit, delete). */
    private fun cardButtons(title: String) = rule.onNodeWithText(title).onParent().onChildren().filter(hasClickAction())
    /**
     * Tab titles end in a count, so they are found by prefix once one is shown.
     */
    private fun tab(prefix: String) { waitText(prefix, true); rule.onNodeWithText(prefix, substring = true).performClick() }
    /**
     * Seeds a product priced 114 with five in stock and sells one unit, paying 114. It returns the
     * id of the first element of the result, which the invoice list shows after "#". getOrThrow
     * fails the test if the sale is refused.
     */
    private fun sale(): Long {
        core.saveProduct(ProductItem(name = "هاتف", barcode = "555", sellPrice = 114.0, quantity = 5.0))
        return core.completeSale(listOf(CartLine(core.findProductByBarcode("555")!!)), 0.0, "كاش", 114.0, null).getOrThrow().first.id
    }

    /**
     * Saving with the name blank must leave the list at 3 entries. The opening balance typed later
     * is stored as the account's balance, and editing must keep it.
     */
    @Test fun treasuriesAreListedAddedAndEdited_blankNameRefused() {
        open("الخزائن والبنوك")
        waitText("الخزينة الرئيسية")
        click("+ إضافة خزينة / حساب")
        click("حفظ")
        rule.waitForIdle()
        assertEquals(3, studio.getTreasuries().size)
        field("الاسم (مثل: الخزينة الرئيسية، بنك مصر...)", "بنك مصر")
        field("الرصيد الافتتاحي (ج.م)", "1500")
        click("حفظ")
        // The save button leaves the tree only when the form closes, which marks the save as
        // finished.
        waitGone("حفظ")
        assertEquals(1500.0, studio.getTreasuries().single { it.name == "بنك مصر" }.balance, 0.0)
        scrollTo("بنك مصر")
        cardButtons("بنك مصر")[0].tap()
        field("الاسم (مثل: الخزينة الرئيسية، بنك مصر...)", "بنك القاهرة")
        click("حفظ")
        waitGone("حفظ")
        scrollTo("بنك القاهرة")
        // Exactly one entry carries the new name and it still holds 1500, so the edit renamed the
        // account rather than adding a second one.
        assertEquals(listOf(1500.0), studio.getTreasuries().filter { it.name == "بنك القاهرة" }.map { it.balance })
    }

    /**
     * A zero amount is answered with a toast. After that, 200 leaves the first account and reaches
     * the second, and the history button's count becomes 1.
     */
    @Test fun transferMovesMoneyAndIsLogged_zeroAmountRefused() {
        open("الخزائن والبنوك")
        waitText("الخزينة الرئيسية")
        click("🔄 تحويل بين الخزائن")
        click("تأكيد التحويل")
        waitToast("أدخل مبلغاً أكبر من الصفر")
        field("المبلغ المحوّل *", "200")
        field("بيان التحويل", "تغذية الدرج")
        click("تأكيد التحويل")
        waitGone("تأكيد التحويل")
        // The expected -200 and +200 take the first two accounts as the transfer's source and
        // destination, both starting at zero.
        val (main, drawer) = studio.getTreasuries()
        assertEquals(-200.0, main.balance, 0.0)
        assertEquals(200.0, drawer.balance, 0.0)
        click("سجل التحويلات (1)")
        waitText("من: ${main.name}")
        rule.onNodeWithText("إلى: ${drawer.name}").assertExists()
        rule.onNodeWithText("ملاحظة: تغذية الدرج").assertExists()
    }

    /**
     * Saves one technician and one maintenance ticket for each (days ago, commission) pair, dated
     * that many whole days before now. days * 86_400_000L is computed as a Long, so 20 days gives
     * 1_728_000_000 ms with no Int overflow. Locale.US keeps the stored date in ASCII digits.
     */
    private fun technician(vararg ticketsDaysAgo: Pair<Int, Double>) {
        erp.saveEmployee(EmployeeItem(empName = "سامي", username = "sami", role = "فني"))
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        for ((days, comm) in ticketsDaysAgo) {
            erp.saveMaintenance(MaintenanceItem(customerName = "عميل", technicianName = "سامي", techCommission = comm,
                receivedDate = fmt.format(Date(System.currentTimeMillis() - days * 86_400_000L))))
        }
    }

    /**
     * The tickets are 100 from 20 days ago and 50 from today. The opening range covers both,
     * giving 150; seven days keeps only today's 50; the all option brings back 150.
     */
    @Test fun commissionSummaryFollowsTheRange() {
        technician(20 to 100.0, 0 to 50.0)
        open("عمولات الموظفين")
        waitText("المتبقي: 150")
        click("7 أيام")
        waitText("المتبقي: 50")
        click("الكل")
        waitText("المتبقي: 150")
    }

    /**
     * A payout of 0 is refused and the dialog stays open, seen after waitForIdle. Paying 80 shows
     * it as paid out, records alreadyPaid 80 in the 30-day summary and adds a withdrawal of 80 to
     * the safe.
     */
    @Test fun commissionIsPaidFromTheSafe_zeroAmountRefused() {
        technician(0 to 80.0)
        open("عمولات الموظفين")
        waitText("المتبقي: 80")
        rule.onNodeWithText("صرف عمولة").tap()
        field("المبلغ المصروف *", "0")
        click("اعتماد الصرف")
        rule.waitForIdle()
        rule.onNodeWithText("اعتماد الصرف").assertExists()
        field("المبلغ المصروف *", "80")
        click("اعتماد الصرف")
        waitText("المنصرف: 80")
        assertEquals(80.0, studio.getCommissionSummaries(30).single().alreadyPaid, 0.0)
        assertTrue(core.getSafeTransactions().any { it.amount == 80.0 && it.transType == "سحب" })
    }

    /**
     * The branch code field is stored under the eta_activity_code setting, next to eta_rin for the
     * tax number.
     */
    @Test fun etaProfileIsSaved() {
        open("الضرائب ETA والرقابة")
        field("الرقم الضريبي", "123456789")
        field("كود الفرع", "4772")
        click("💾 حفظ بيانات الربط")
        waitToast("تم حفظ بيانات التسجيل الضريبي ✓")
        assertEquals("123456789", erp.getSetting("eta_rin"))
        assertEquals("4772", erp.getSetting("eta_activity_code"))
    }

    /**
     * The preview shows the seeded registration number and the 114 total. Printing queues a job
     * named after the sale id, and its HTML carries the number and the INV-prefixed id.
     */
    @Test fun invoicePreviewPrintsTheA4TaxInvoice() {
        erp.saveSetting("eta_rin", "987654321")
        val id = sale()
        open("الضرائب ETA والرقابة")
        scrollTo("فاتورة بيع رقم #$id — هاتف")
        rule.onNodeWithText("فاتورة بيع رقم #$id — هاتف").tap()
        waitText("رقم التسجيل الضريبي: 987654321")
        rule.onNodeWithText("الإجمالي شامل الضريبة: 114").assertExists()
        click("طباعة PDF الضريبية")
        // The print job appears only after posted work runs, so it is polled for while the looper
        // is drained.
        wait { RecordingPrintManager.jobs.lastOrNull()?.first == "ETA_INV_$id" }
        // The job's document is a LoadingWebView.Doc, and its html is what gets checked.
        val html = (RecordingPrintManager.jobs.last().second as LoadingWebView.Doc).html!!
        assertTrue(html.contains("987654321") && html.contains("INV-$id"))
        // The print button disappearing shows that the preview closed after printing.
        waitGone("طباعة PDF الضريبية")
    }

    /**
     * Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the invoice
     * JSON as its text.
     */
    @Test fun invoiceJsonIsShared() {
        erp.saveSetting("eta_rin", "987654321")
        val id = sale()
        open("الضرائب ETA والرقابة")
        scrollTo("فاتورة بيع رقم #$id — هاتف")
        rule.onNodeWithText("فاتورة بيع رقم #$id — هاتف").tap()
        waitText("مشاركة JSON")
        click("مشاركة JSON")
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val json = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The substring check also fixes the spacing between key and value, so a change in JSON
        // formatting fails it. matches() covers the whole string, so the issue time has no zone or
        // fraction of a second.
        assertTrue(json.contains("\"internalID\": \"INV-$id\"") && json.contains("987654321"))
        assertTrue(JSONObject(json).getString("dateTimeIssued").matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}""")))
    }

    /**
     * A product with zero quantity appears in the audit tab as an out-of-stock exception rated
     * medium. The logged activity appears in the log list along with its detail.
     */
    @Test fun securityExceptionsAndActivityLogAreShown() {
        core.saveProduct(ProductItem(name = "سماعة", barcode = "777", sellPrice = 50.0, quantity = 0.0))
        core.logActivity("حذف فاتورة", "فاتورة تجريبية")
        open("الضرائب ETA والرقابة")
        tab("الرقابة (")
        waitText("صنف بدون رصيد: سماعة")
        rule.onNodeWithText("نفاد المخزون").assertExists()
        rule.onNodeWithText("متوسط").assertExists()
        scrollTo("حذف فاتورة")
        rule.onNodeWithText("فاتورة تجريبية").assertExists()
    }

    /**
     * The tab count goes from 4 to 5 on save and back to 4 on delete. Saving with the title blank
     * keeps the dialog open, seen by its heading still showing.
     */
    @Test fun templatesAreAddedEditedAndDeleted_blankTitleRefused() {
        open("الضرائب ETA والرقابة")
        tab("واتساب (")
        click("+ قالب جديد")
        field("نص الرسالة", "أهلاً {العميل}")
        click("حفظ القالب")
        rule.waitForIdle()
        rule.onNodeWithText("قالب واتساب جديد").assertExists()
        field("عنوان القالب", "ترحيب")
        click("حفظ القالب")
        waitText("واتساب (5)")
        waitGone("حفظ القالب")
        scrollTo("ترحيب")
        cardButtons("ترحيب")[1].tap()
        field("عنوان القالب", "ترحيب جديد")
        click("حفظ القالب")
        waitGone("حفظ القالب")
        scrollTo("ترحيب جديد")
        // The edit kept the body typed at creation, so only the title changed.
        assertTrue(studio.getWhatsappTemplates().any { it.title == "ترحيب جديد" && it.body == "أهلاً {العميل}" })
        cardButtons("ترحيب جديد")[2].tap()
        waitText("واتساب (4)")
        assertTrue(studio.getWhatsappTemplates().none { it.title.startsWith("ترحيب") })
    }

    /**
     * The send form refuses an empty phone with a toast. With a number given, the spaces and
     * hyphen are dropped and the leading 0 becomes 20 in the WhatsApp link, and the customer name
     * is filled into the greeting.
     */
    @Test fun templateIsSentOnWhatsapp_emptyPhoneRefused() {
        open("الضرائب ETA والرقابة")
        tab("واتساب (")
        waitText("تأكيد شحن طلب أونلاين")
        rule.onAllNodesWithText("إرسال للعميل")[0].tap()
        click("فتح الواتساب والإرسال")
        waitToast("أدخل رقم الهاتف أولاً")
        field("رقم الموبايل المستهدف بالإرسال", "0100 123-4567")
        field("اسم العميل", "أحمد")
        click("فتح الواتساب والإرسال")
        // The link is the data of the next started activity; its text parameter is URL-encoded,
        // which is why it is decoded before the check.
        val uri = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(uri.startsWith("https://wa.me/201001234567?text="))
        assertTrue(URLDecoder.decode(uri.substringAfter("text="), "UTF-8").contains("مرحباً أستاذ أحمد"))
        waitGone("فتح الواتساب والإرسال")
    }
}
