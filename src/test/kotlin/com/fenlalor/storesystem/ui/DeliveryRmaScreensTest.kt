/*
 * Drives the delivery and RMA warranty modules of MainActivity under Robolectric. Each test seeds
 * orders or claims through EnterpriseStudiosRepository, whose helpers read the saved row back to
 * learn the fields the save fills in, then logs in, opens the module's tile and acts on nodes,
 * waiting with the main looper idled on each poll. Results are checked in the repositories, in
 * toasts, in intents the activity started (WhatsApp, tracking link, dialer) and in
 * RecordingPrintManager.jobs for the waybill. The sync loop and print jobs are reset after every
 * test.
 */
package com.fenlalor.storesystem.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.data.model.RmaClaimItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.net.URLDecoder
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
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class, AnyThreadToast::class])
class DeliveryRmaScreensTest {
    /**
     * Order -2 makes this rule wrap the compose rule.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val studio = EnterpriseStudiosRepository(app)

    @After fun tearDown() {
        SyncCoordinator.stopForegroundLoop()
        RecordingPrintManager.jobs.clear()
    }

    private fun open(tile: String) { rule.loginLocally(); rule.openModule(tile) }
    /**
     * Each poll idles the main looper so posted work runs before cond is checked; the test fails
     * after 10 seconds.
     */
    private fun wait(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun has(text: String, sub: Boolean = true) = rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = wait { has(text) }
    private fun waitGone(text: String) = wait { !has(text) }
    /**
     * Only the latest toast counts, compared by exact text.
     */
    private fun waitToast(text: String) = wait { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Waits first since onNodeWithText needs the node composed, and it fails if more than one node
     * matches.
     */
    private fun click(text: String) { waitText(text); rule.onNodeWithText(text).performClick() }
    /**
     * Limited to dialogs because labels such as save or a status name also show on the screen
     * behind them.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Replaces the whole text instead of adding to it.
     */
    private fun field(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun started(): Intent = shadowOf(rule.activity).nextStartedActivity

    /** The button at [index] of the order's action row, a right-to-left LazyRow scrolled to it by index. */
    private fun rowButton(label: String, index: Int) {
        // The WhatsApp tracking button sits in the action row, so this waits until a row is
        // composed.
        waitText("إرسال التتبع واتساب")
        // The outer list also scrolls to an index and holds that button, so onLast takes the later
        // match in tree order, which is the row; the tests pass 1 for the waybill, 3 for the
        // tracking link, 4 for the courier call and 5 for delete.
        rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("إرسال التتبع واتساب")), useUnmergedTree = true).onLast().performScrollToIndex(index)
        // Runs the click action directly instead of a touch at the node's position; icon buttons
        // match by content description.
        rule.onNode(hasText(label) or hasContentDescription(label)).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Saves 450 of items with 50 shipping, then reads the order back by name for what the save
     * fills in: orderNo, trackingNo and total.
     */
    private fun order(name: String = "منى", status: String = "جديد"): DeliveryOrderItem {
        studio.saveDeliveryOrder(DeliveryOrderItem(customerName = name, phone = "01001234567", subtotal = 450.0, shippingFee = 50.0, courierName = "بوسطة", courierPhone = "0111222333", status = status))
        return studio.getDeliveryOrders().first { it.customerName == name }
    }

    /**
     * Read back by device model so claimNo is known.
     */
    private fun claim(device: String = "سامسونج A54", status: String = "مفتوح"): RmaClaimItem {
        studio.saveRmaClaim(RmaClaimItem(customerName = "منى", phone = "01001234567", deviceModel = device, status = status))
        return studio.getRmaClaims().first { it.deviceModel == device }
    }

    @Test fun deliveryOrdersFilteredByStatus() {
        order("منى")
        order("سامي", status = "تم التسليم")
        open("التوصيل والشحن")
        waitText("سامي")
        // The status shows as a filter chip and on each card; onFirst takes the chip, which must
        // hide the order in the other status.
        rule.onAllNodesWithText("جديد").onFirst().performClick()
        waitGone("سامي")
        waitText("منى")
    }

    @Test fun orderAddedWithTrackingCodeAndWhatsApp_blankNameRefused() {
        open("التوصيل والشحن")
        click("+ طلب شحن جديد")
        inDialog("حفظ")
        // A blank customer name is refused with this toast.
        waitToast("أدخل اسم العميل")
        field("اسم العميل *", "منى")
        field("هاتف العميل", "01001234567")
        field("قيمة الأصناف", "450")
        field("مصاريف الشحن", "50")
        inDialog("حفظ وإرسال")
        wait { studio.getDeliveryOrders().isNotEmpty() }
        val o = studio.getDeliveryOrders().single()
        // 450 plus 50 shipping makes 500, and the tracking code has the form ALD-dddd-dddd.
        assertEquals(500.0, o.total, 0.0)
        assertTrue(o.trackingNo, o.trackingNo.matches(Regex("ALD-\\d{4}-\\d{4}")))
        waitToast("تم حفظ الشحنة بكود التتبع: ${o.trackingNo} ✓")
        waitText(o.trackingNo)
        val wa = started().dataString!!
        assertTrue(wa, wa.startsWith("https://wa.me/201001234567?text="))
        // The message is URL-encoded in the query, so it is decoded before looking for the
        // tracking link.
        assertTrue(URLDecoder.decode(wa, "UTF-8").contains("https://shop.example/track/${o.trackingNo}"))
    }

    @Test fun deliveredOrderPostsCodToTheSafeOnce() {
        val o = order()
        open("التوصيل والشحن")
        waitText("منى")
        // onLast takes the card's status, not the chip, opening the status dialog.
        rule.onAllNodesWithText("جديد").onLast().performClick()
        inDialog("تم التسليم")
        field("الموقع الحالي", "فرع المعادي")
        inDialog("تحديث")
        waitToast("تم تحديث الحالة إلى تم التسليم ✓")
        waitText("📌 الموقع: فرع المعادي")
        val saved = studio.getDeliveryOrders().single()
        assertEquals("تم التسليم" to "فرع المعادي", saved.status to saved.currentLocation)
        assertTrue(started().dataString!!.startsWith("https://wa.me/201001234567"))
        // Setting the delivered status again posts nothing more.
        rule.onAllNodesWithText("تم التسليم").onLast().performClick()
        inDialog("تحديث")
        // Waiting for every dialog to close makes sure the second update ended before the safe is
        // read.
        wait { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        val deposits = StoreRepository(app).getSafeTransactions().filter { it.category == "تحصيل شحن COD" }
        // There must be one COD deposit equal to the 500 total, even after two updates to
        // delivered.
        assertEquals(listOf(o.total), deposits.map { it.amount })
    }

    @Test fun waybillPrinted() {
        val o = order()
        open("التوصيل والشحن")
        rowButton("طباعة بوليصة الشحن", 1)
        wait { RecordingPrintManager.jobs.isNotEmpty() }
        val (job, doc) = RecordingPrintManager.jobs.single()
        // The job is named Waybill_ plus the order number, and the waybill's HTML must hold the
        // tracking code.
        assertEquals("Waybill_${o.orderNo}", job)
        assertTrue((doc as LoadingWebView.Doc).html!!.contains(o.trackingNo))
    }

    @Test fun trackingLinkOpened() {
        val o = order()
        open("التوصيل والشحن")
        rowButton("فتح رابط التتبع", 3)
        assertEquals("https://shop.example/track/${o.trackingNo}", started().dataString)
    }

    @Test fun courierCalled() {
        order()
        open("التوصيل والشحن")
        rowButton("اتصال بالكابتن", 4)
        val dial = started()
        // ACTION_DIAL goes to the courier's phone, not the customer's.
        assertEquals(Intent.ACTION_DIAL to "tel:0111222333", dial.action to dial.dataString)
    }

    @Test fun orderDeleted() {
        order()
        open("التوصيل والشحن")
        rowButton("حذف", 5)
        waitGone("منى")
        assertTrue(studio.getDeliveryOrders().isEmpty())
    }

    @Test fun rmaClaimsFilteredByStatus() {
        claim("سامسونج A54")
        claim("آيفون 13", status = "مرسل للتوكيل")
        open("ضمان الوكيل RMA")
        waitText("آيفون 13")
        // onFirst is the filter chip; the open filter must hide the other claim.
        rule.onAllNodesWithText("مفتوح").onFirst().performClick()
        waitGone("آيفون 13")
        waitText("سامسونج A54")
    }

    @Test fun rmaClaimAddedAndEdited_blankDeviceRefused_badCostSavedAsZero() {
        open("ضمان الوكيل RMA")
        click("+ مطالبة ضمان جديدة")
        inDialog("حفظ")
        // A blank device model is refused with this toast.
        waitToast("أدخل موديل الجهاز")
        field("موديل الجهاز *", "سامسونج A54")
        field("اسم العميل", "منى")
        // A cost that is not a number does not block the save; it is stored as 0.0.
        field("التكلفة", "abc")
        inDialog("حفظ")
        // With no vendor entered, the card shows a dash in its place.
        waitText("العميل: منى • الوكيل/المورد: —")
        val c = studio.getRmaClaims().single()
        assertEquals(0.0, c.cost, 0.0)
        // The card's title holds claimNo and the model; tapping it reopens the dialog for editing.
        rule.onNodeWithText("${c.claimNo} • سامسونج A54", substring = true).performClick()
        field("الوكيل / المورد", "راية")
        inDialog("حفظ")
        waitText("الوكيل/المورد: راية")
        assertEquals("راية", studio.getRmaClaims().single().vendorName)
    }

    @Test fun rmaStatusAndResolutionSet() {
        claim()
        open("ضمان الوكيل RMA")
        waitText("سامسونج A54")
        // onLast is the card's status; its dialog takes the resolution text and the new status.
        rule.onAllNodesWithText("مفتوح").onLast().performClick()
        field("قرار التوكيل / ملاحظة", "استبدال بجهاز جديد")
        inDialog("تم الاستبدال")
        waitText("قرار التوكيل: استبدال بجهاز جديد")
        val c = studio.getRmaClaims().single()
        assertEquals("تم الاستبدال", c.status)
        // Choosing a resolved status also fills resolvedDate.
        assertTrue(c.resolvedDate.isNotBlank())
    }

    @Test fun rmaClaimDeleted() {
        claim()
        open("ضمان الوكيل RMA")
        waitText("سامسونج A54")
        rule.onNode(hasContentDescription("حذف")).performClick()
        waitGone("سامسونج A54")
        assertTrue(studio.getRmaClaims().isEmpty())
    }

    @Test fun rmaCustomerCalled() {
        claim()
        open("ضمان الوكيل RMA")
        waitText("سامسونج A54")
        rule.onNode(hasContentDescription("اتصال بالعميل")).performClick()
        assertEquals("tel:01001234567", started().dataString)
    }
}
