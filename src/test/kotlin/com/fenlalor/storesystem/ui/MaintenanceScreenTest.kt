/*
 * Drives the maintenance module of MainActivity under Robolectric and checks each screen action
 * against what StoreErpRepository and StoreRepository then hold. Each test seeds tickets or
 * products straight into the repositories, and only then calls open(), so the screen's first load
 * sees that data. The test then works the Compose screen through semantics matchers and reads the
 * results back through the same repositories. The rule runs composition effects on a
 * StandardTestDispatcher, so the text and until helpers poll with waitUntil for up to five seconds
 * instead of expecting results at once. Print, camera, gallery, dialer and toast output is
 * observed through the LoadingWebView and RecordingPrintManager shadows and through Robolectric's
 * activity and toast shadows.
 */
package com.fenlalor.storesystem.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The shadows send WebView loads and print calls into recording classes, so tests can read the
 * printed HTML. The xlarge qualifier runs the activity with the extra-large screen resources.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge", shadows = [LoadingWebView::class, RecordingPrintManager::class])
class MaintenanceScreenTest {
    /**
     * Order -2 places this rule outside the compose rule, so it is already in effect when the
     * activity is launched.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * The StandardTestDispatcher is the rule's effect context, so coroutines launched by
     * composition are queued instead of run at once.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * The repositories are built from the application context rather than the activity, so tests
     * can seed them before the rule's activity is touched.
     */
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val erp = StoreErpRepository(context)
    private val core = StoreRepository(context)

    private fun open() { rule.loginLocally(); rule.openModule("الصيانة") }
    /**
     * Waits until at least one node has exactly this text, then returns the first one. It serves
     * as both a wait and an existence assertion, and it fails after 5000 ms.
     */
    private fun text(t: String): SemanticsNodeInteraction { rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }; return rule.onAllNodesWithText(t).onFirst() }
    private fun until(cond: () -> Boolean) = rule.waitUntil(5000, cond)
    /**
     * Matches an editable node whose merged text equals the label. That is how a text field is
     * found by its label.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Returns the first stored ticket of the kind. Tests keep one ticket per kind so that this is
     * the intended one. It throws if none is stored.
     */
    private fun ticket(kind: String = "mobile") = erp.getMaintenance(kind).first()
    private fun seed(item: MaintenanceItem) = erp.saveMaintenance(item)

    @Test
    fun tabsSearchAndStatusChipsFilterTheTickets() {
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy A52", imei = "3569"))
        seed(MaintenanceItem(customerName = "منى", deviceModel = "iPhone 11", status = "تم التصليح - جاهز"))
        seed(MaintenanceItem(customerName = "سعيد", deviceModel = "Dell", kind = "laptop"))
        open()
        text("Galaxy A52 — أحمد"); text("iPhone 11 — منى")
        // The search field is found by the magnifier glyph in its text. Entering the IMEI digits
        // keeps only the matching ticket.
        rule.onNode(hasSetTextAction() and hasText("🔍")).performTextInput("3569")
        text("Galaxy A52 — أحمد"); rule.onNodeWithText("iPhone 11 — منى").assertDoesNotExist()
        // The search is cleared first, so that only the status chip filters the next check.
        rule.onNode(hasSetTextAction() and hasText("🔍")).performTextReplacement("")
        // isSelectable picks the filter chip rather than another node showing the same status
        // word.
        rule.onNode(hasText("جاهز") and isSelectable()).performClick()
        text("iPhone 11 — منى"); rule.onNodeWithText("Galaxy A52 — أحمد").assertDoesNotExist()
        // Switching to the laptop tab changes the kind shown, so the laptop ticket, which is
        // absent on the mobile tab, appears.
        rule.onNodeWithText("لابتوب").performClick()
        text("Dell — سعيد")
    }

    @Test
    fun newMobileTicketKeepsItsMobileFieldsAndChecklist() {
        open()
        text("استلام جديد").performClick()
        // The form can be taller than the viewport, so each chip is scrolled into view before it
        // is clicked.
        text("مستعجل").performScrollTo().performClick()
        text("شاشة").performScrollTo().performClick()
        field("اسم العميل").performTextInput("كريم")
        field("رقم الهاتف").performTextInput("01001234567")
        field("موديل الجهاز").performTextInput("Redmi 9")
        field("العطل / الملاحظات *").performTextInput("شاشة مكسورة")
        field("IMEI").performTextInput("8612")
        rule.onNodeWithText("حفظ").performClick()
        text("Redmi 9 — كريم")
        val t = ticket()
        // The priority chip, the checklist chip, the IMEI and the phone must all be stored on the
        // mobile ticket exactly as entered.
        assertEquals(listOf("8612", "مستعجل", "شاشة", "01001234567"), listOf(t.imei, t.priority, t.checklistText, t.phone))
    }

    @Test
    fun ticketWithoutFaultIsRefused() {
        open()
        text("استلام جديد").performClick()
        field("اسم العميل").performTextInput("كريم")
        rule.onNodeWithText("حفظ").performClick()
        // waitForIdle lets the click handler post its toast before the toast text is read.
        rule.waitForIdle()
        assertEquals("أدخل العطل / الملاحظات أولاً", ShadowToast.getTextOfLatestToast())
        assertTrue(erp.getMaintenance("mobile").isEmpty())
    }

    @Test
    fun editedTicketIsSavedAndShown() {
        seed(MaintenanceItem(customerName = "هدى", deviceModel = "Nokia", fault = "شحن", checklistText = "شحن"))
        open()
        text("Nokia — هدى").performClick()
        // The edit dialog's title carries the stored ticket id, which confirms that the seeded
        // ticket opened in edit mode.
        text("تعديل تذكرة صيانة #${ticket().id}")
        field("العطل / الملاحظات *").performTextReplacement("سماعة")
        rule.onNodeWithText("حفظ").performClick()
        text("العطل/العملية: سماعة")
        // Only the fault is replaced; the checklist text stays "شحن", so editing the fault does
        // not rewrite the checklist.
        assertEquals("سماعة" to "شحن", ticket().fault to ticket().checklistText)
    }

    @Test
    fun deleteOnTheLaptopTabRemovesTheLaptopTicketOnly() {
        seed(MaintenanceItem(customerName = "سعيد", deviceModel = "Dell", kind = "laptop"))
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy"))
        open()
        text("لابتوب").performClick()
        text("Dell — سعيد").performClick()
        rule.onNodeWithText("حذف").performClick()
        text("لا توجد سجلات")
        // Deleting from the laptop tab must leave the mobile ticket (count 1) untouched.
        assertTrue(erp.getMaintenance("laptop").isEmpty())
        assertEquals(1, erp.getMaintenance("mobile").size)
    }

    @Test
    fun statusChangeIsStoredAndShownOnTheCard() {
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy"))
        open()
        // Clicking the current status on the card opens the choice of statuses.
        text("استلام - قيد الفحص").performClick()
        rule.onNodeWithText("تم التصليح - جاهز").performClick()
        // The status is saved asynchronously, so the repository is polled before the card text is
        // checked.
        until { ticket().status == "تم التصليح - جاهز" }
        text("تم التصليح - جاهز")
    }

    /**
     * Seeds a product with stock 3 and buy price 100 and one ticket. It then issues qty of that
     * product to the ticket. The part is picked by its "name • barcode" row.
     */
    private fun issuePart(qty: String) {
        core.saveProduct(ProductItem(name = "بطارية", barcode = "555", buyPrice = 100.0, quantity = 3.0))
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy"))
        open()
        text("Galaxy — أحمد")
        rule.onNodeWithContentDescription("صرف قطعة غيار").performClick()
        text("بطارية • 555").performClick()
        field("الكمية المصروفة").performTextReplacement(qty)
        rule.onNodeWithText("صرف").performClick()
    }

    @Test
    fun sparePartIsTakenFromStockOntoTheTicket() {
        issuePart("2")
        text("🔧 قطع مصروفة: بطارية ×2")
        // Issuing 2 of 3 leaves stock 1. The parts cost is 2 × buyPrice 100 = 200, so the cost is
        // priced at buy price.
        assertEquals(1.0, core.findProductByBarcode("555")!!.quantity, 0.001)
        assertEquals(200.0, ticket().partsCost, 0.001)
    }

    @Test
    fun sparePartBeyondStockIsRefused() {
        issuePart("5")
        // Only the start of the toast is fixed, so it is matched by prefix.
        rule.waitUntil(5000) { ShadowToast.getTextOfLatestToast()?.startsWith("الرصيد غير كافٍ") == true }
        // Asking for 5 against stock 3 is refused: the stock stays 3 and the ticket's parts cost
        // stays 0.
        assertEquals(3.0, core.findProductByBarcode("555")!!.quantity, 0.001)
        assertEquals(0.0, ticket().partsCost, 0.001)
    }

    @Test
    fun photosAreTakenPickedListedAndDeleted() {
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy"))
        open()
        text("Galaxy — أحمد")
        rule.onNodeWithContentDescription("صور الجهاز").performClick()
        val shadow = shadowOf(rule.activity)
        text("تصوير").performClick()
        // The camera button starts an activity for result, and its intent is captured here.
        val camera = shadow.nextStartedActivityForResult.intent
        // Returns a thumbnail Bitmap in the "data" extra, as a camera capture does. The title
        // count then reads (1).
        shadow.receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        text("📷 صور الجهاز — تذكرة #${ticket().id} (1)")
        // Selects the after-repair stage before picking from the gallery, so the second photo is
        // filed under it.
        rule.onNodeWithText("بعد الصيانة").performClick()
        text("المعرض").performClick()
        // Writes a real 8×8 JPEG into the cache, so the returned file Uri can be read.
        val jpg = File(context.cacheDir, "p.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        text("📷 صور الجهاز — تذكرة #${ticket().id} (2)")
        // Exactly one stored photo file carries "_after_" in its name, which shows that the stage
        // chosen is kept in the file name.
        assertEquals(1, RepairPhotosManager.listPhotos(context, "mobile", ticket().id).count { it.name.contains("_after_") })
        // Clicks the button whose sibling contains the "before" label, which removes one photo and
        // brings the count back to 1.
        rule.onNode(hasClickAction() and hasAnySibling(hasAnyChild(hasText("قبل")))).performClick()
        text("📷 صور الجهاز — تذكرة #${ticket().id} (1)")
    }

    @Test
    fun callOpensTheDialerAndWhatsappTheCustomerChat() {
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy", phone = "01001234567"))
        open()
        text("Galaxy — أحمد")
        rule.onNodeWithContentDescription("اتصال بالعميل").performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        // The dial intent carries the stored phone unchanged as a tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:01001234567", dial.action to dial.dataString)
        rule.onNodeWithContentDescription("إشعار واتساب").performClick()
        // The WhatsApp link rewrites the number: 01001234567 drops its leading 0 and gains 20,
        // giving 201001234567.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.startsWith("https://wa.me/201001234567?text="))
    }

    @Test
    fun repairReceiptIsPrinted() {
        erp.saveSetting("company_name", "متجر النور")
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy", fault = "شاشة"))
        open()
        text("Galaxy — أحمد")
        rule.onNodeWithContentDescription("طباعة الإيصال").performClick()
        // Idling the main looper runs the print work posted after the WebView load, so the job is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // removeAt both reads the last recorded job and drops it from the shared list.
        val (job, doc) = RecordingPrintManager.jobs.removeAt(RecordingPrintManager.jobs.lastIndex)
        val html = (doc as LoadingWebView.Doc).html!!
        // The print job is named Repair_ plus the ticket id.
        assertEquals("Repair_${ticket().id}", job)
        assertTrue(html.contains("متجر النور") && html.contains("إيصال استلام جهاز صيانة #${ticket().id}") && html.contains("أحمد"))
    }

    @Test
    fun erpInvoiceBillsTheRepairAsASale() {
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy", cost = 300.0, partsCost = 120.0))
        open()
        text("Galaxy — أحمد")
        rule.onNodeWithContentDescription("فاتورة ERP").performClick()
        // The ERP button writes exactly one sale.
        val sale = core.getSales().single()
        // The sale total equals the ticket cost of 300; the 120 of parts cost is not added to it.
        assertEquals(300.0, sale.total, 0.001)
        assertEquals("تم إنشاء فاتورة #${sale.id}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingTheLaptopTabLeavesMobileTickets() {
        seed(MaintenanceItem(customerName = "سعيد", deviceModel = "Dell", kind = "laptop"))
        seed(MaintenanceItem(customerName = "أحمد", deviceModel = "Galaxy"))
        open()
        text("لابتوب").performClick()
        text("Dell — سعيد")
        // Clear asks for confirmation. The confirm button empties only the tab's kind, and the
        // mobile ticket survives.
        rule.onNodeWithText("مسح").performClick()
        rule.onNodeWithText("تفريغ الجدول").performClick()
        text("لا توجد سجلات")
        assertTrue(erp.getMaintenance("laptop").isEmpty())
        assertEquals(1, erp.getMaintenance("mobile").size)
    }
}
