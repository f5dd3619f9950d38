/*
 * Drives the customers-and-debts module of MainActivity under Robolectric: each test seeds rows
 * through StoreErpRepository, logs in locally, opens the module and optionally a tab, acts on
 * Compose nodes found by text or semantics, then checks both the screen and the repository. The
 * tests rely on the screen and erp seeing the same data, so rows saved before open() show in the
 * lists and what the screen saves can be read back. Dialer and WhatsApp intents come from
 * Robolectric's record of started activities, and print jobs from RecordingPrintManager.jobs; both
 * are reset between tests.
 */
package com.fenlalor.storesystem.ui

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.print.LoadingWebView
import com.fenlalor.storesystem.print.RecordingPrintManager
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The compose test's dispatcher goes on with a coroutine on the IO thread its withContext ended on
 * (the app goes back to the main thread); a Toast made there is given the main looper.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @RealObject lateinit var real: Toast
    /**
     * Stands in for Toast(Context, Looper?): a null looper becomes the main looper, any other
     * passes through, and invokeConstructor then runs the framework constructor on real with those
     * arguments.
     */
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) {
        Shadow.invokeConstructor(Toast::class.java, real, ClassParameter.from(Context::class.java, context), ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()))
    }
}

/**
 * RecordingPrintManager.jobs holds each print as a pair of job name and document, which the
 * statement test reads back.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class, AnyThreadToast::class])
class CustomersDebtsScreenTest {
    /**
     * Order -2 is below the compose rule's default order, which makes this rule wrap it: it is set
     * up before the activity launches and torn down after.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because rule.activity exists only after the rule has launched it; the first use comes
     * inside a test body, after that launch.
     */
    private val erp by lazy { StoreErpRepository(rule.activity) }

    /**
     * jobs is reached through the class, not an instance, so without clearing it would carry into
     * the next test.
     */
    @After fun stop() {
        SyncCoordinator.stopForegroundLoop()
        RecordingPrintManager.jobs.clear()
    }

    /** MainActivity → local login → the module's tile → the tab. */
    private fun open(tab: String? = null) {
        rule.loginLocally()
        rule.openModule("العملاء والديون")
        tab?.let { rule.onNodeWithText(it).performClick() }
    }

    /**
     * Polls up to 15 seconds until some node contains text, or with present false until none does,
     * and fails the test on timeout; substring matching finds an amount inside a longer line.
     */
    private fun waitText(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * A field's label is part of its text semantics, so the label alone finds the editable node.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    private fun customer(name: String) = erp.getCustomers(name).single()

    /**
     * nextStartedActivity removes what it returns, so each call reads the next started activity;
     * with none started it fails on null.
     */
    private fun startedUrl() = shadowOf(rule.activity.application).nextStartedActivity.data.toString()

    @Test
    fun searchNarrowsTheCustomersList() {
        erp.saveCustomer(CustomerItem(name = "أحمد", phone = "0100"))
        erp.saveCustomer(CustomerItem(name = "سامي", phone = "0111"))
        open()
        waitText("سامي")
        // The typed prefix belongs to only one of the two names, so the other row must vanish
        // while the match stays.
        field("بحث باسم العميل أو الهاتف...").performTextInput("أحم")
        waitText("سامي", present = false)
        rule.onNodeWithText("أحمد").assertExists()
    }

    @Test
    fun addThenEditCustomer_blankNameRefused() {
        open()
        rule.onNodeWithText("+ عميل").performClick()
        // Saving with a blank name must keep the new-customer dialog open and store nothing.
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("عميل جديد").assertExists()
        assertTrue(erp.getCustomers().isEmpty())

        field("الاسم *").performTextInput("منى")
        field("حد الائتمان للآجل (ج.م)").performTextInput("500")
        rule.onNodeWithText("حفظ").performClick()
        waitText("عميل جديد", present = false)
        waitText("منى")
        assertEquals(500.0, customer("منى").creditLimit, 0.001)

        rule.onNodeWithText("منى").performClick()
        field("الهاتف").performTextInput("0122")
        rule.onNodeWithText("حفظ").performClick()
        // Each poll idles the main looper so work the save posts there runs before erp is read
        // again.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); customer("منى").phone == "0122" }
        waitText("0122")
    }

    @Test
    fun deleteCustomerFromItsDialog() {
        erp.saveCustomer(CustomerItem(name = "كريم"))
        open()
        waitText("كريم")
        rule.onNodeWithText("كريم").performClick()
        rule.onNodeWithText("حذف").performClick()
        waitText("لا يوجد عملاء")
        assertTrue(erp.getCustomers().isEmpty())
    }

    @Test
    fun callOpensTheDialer() {
        erp.saveCustomer(CustomerItem(name = "هدى", phone = "01001234567"))
        open()
        waitText("هدى")
        // The call button has no text: an empty substring matches every content description, so
        // the negation keeps nodes without one, and the WhatsApp sibling pins it to the customer's
        // row.
        rule.onNode(hasClickAction() and !hasContentDescription("", substring = true) and hasAnySibling(hasContentDescription("واتساب"))).performClick()
        assertEquals("tel:01001234567", startedUrl())
    }

    @Test
    fun statementShowsTotals_printsAndGoesByWhatsApp() {
        erp.saveCustomer(CustomerItem(name = "وليد", phone = "01009998887", points = 7))
        erp.addDebt("وليد", 250.0, "")
        open()
        waitText("وليد")
        rule.onNodeWithContentDescription("كشف حساب").performClick()
        waitText("كشف حساب: وليد")
        rule.onNodeWithText("متبقي الديون: 250", substring = true).assertExists()

        RecordingPrintManager.jobs.clear()
        rule.onNodeWithText("طباعة PDF").performClick()
        rule.waitForIdle()
        val job = RecordingPrintManager.jobs.single()
        assertEquals("Statement_${customer("وليد").id}", job.first)
        assertTrue((job.second as LoadingWebView.Doc).html!!.contains("وليد"))

        rule.onNodeWithText("واتساب").performClick()
        val url = startedUrl()
        // The stored 01009998887 goes out as 201009998887, with the leading 0 replaced by 20.
        assertTrue(url, url.startsWith("https://wa.me/201009998887?text="))
    }

    @Test
    fun addDebt_zeroAmountRefused() {
        open("الديون")
        rule.onNodeWithText("+ مديونية").performClick()
        field("اسم العميل *").performTextInput("رامي")
        field("المبلغ *").performTextInput("0")
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForIdle()
        assertTrue(erp.getDebts().isEmpty())

        // performTextInput adds to the earlier 0, so the field reads 0120, which must be stored as
        // 120 and shown as 120 remaining.
        field("المبلغ *").performTextInput("120")
        rule.onNodeWithText("حفظ").performClick()
        waitText("متبقي 120")
        assertEquals(120.0, erp.getDebts().single().amount, 0.001)
    }

    @Test
    fun tappingADebtOnlyOpensTheDialog_settleRecordsThePayment() {
        erp.addDebt("سلمى", 100.0, "")
        open("الديون")
        waitText("سلمى")
        rule.onNodeWithText("سلمى").performClick()
        // Tapping the row only opens the collection dialog; paid stays 0 until a payment is
        // confirmed.
        waitText("تحصيل مديونية")
        assertEquals(0.0, erp.getDebts().single().paid, 0.001)

        // Collecting 40 of the 100 must leave 60 remaining and paid at 40.
        field("المبلغ المحصّل الآن (جزئي أو كلي)").performTextInput("40")
        rule.onNodeWithText("تحصيل وإيداع").performClick()
        waitText("متبقي 60")
        val debt = erp.getDebts().single()
        assertEquals(40.0, debt.paid, 0.001)

        rule.onNodeWithText("سلمى").performClick()
        waitText("سجل الدفعات")
        // The history shows one line per payment: its date, then its amount.
        rule.onNodeWithText("• ${erp.getDebtPayments(debt.id).single().payDate}: 40").assertExists()
    }

    @Test
    fun whatsAppReminderForAnOpenDebt() {
        erp.saveCustomer(CustomerItem(name = "نادر", phone = "0109-555"))
        erp.addDebt("نادر", 80.0, "")
        open("الديون")
        waitText("نادر")
        rule.onNodeWithContentDescription("Notify").performClick()
        val url = startedUrl()
        // 0109-555 becomes 20109555: the dash is dropped and the leading 0 replaced by 20.
        assertTrue(url, url.startsWith("https://wa.me/20109555?text="))
    }

    @Test
    fun createInstallmentPlan() {
        erp.saveCustomer(CustomerItem(name = "مروان"))
        open("الأقساط")
        waitText("لا توجد خطط تقسيط")
        rule.onNodeWithText("+ تقسيط").performClick()
        waitText("مروان")
        rule.onNodeWithText("مروان").performClick()
        // A total of 1200 with 200 down over 10 months leaves 1000, so 100 a month across ten
        // payment rows.
        field("إجمالي المبلغ").performTextInput("1200")
        field("المقدم").performTextInput("200")
        field("عدد الشهور").performTextInput("10")
        rule.onNodeWithText("إنشاء الجدول").performClick()
        waitText("(10 شهر)")
        val plan = erp.getInstallments().single()
        assertEquals(100.0, plan.monthlyAmount, 0.001)
        assertEquals(10, erp.getInstallmentPayments(plan.id).size)
    }

    @Test
    fun viewPlanPaymentsAndCollectOne() {
        erp.saveCustomer(CustomerItem(name = "ليلى"))
        // 300 with nothing down over 3 months gives three payments of 100, each with a collect
        // button; collecting one leaves two buttons, one payment marked paid and a paid total of
        // 100.
        erp.createInstallmentPlan(customer("ليلى"), 300.0, 0.0, 3, "", "")
        open("الأقساط")
        waitText("(3 شهر)")
        rule.onNodeWithText("(3 شهر)", substring = true).performClick()
        waitText("أقساط ليلى")
        assertEquals(3, rule.onAllNodesWithText("تحصيل").fetchSemanticsNodes().size)
        rule.onAllNodesWithText("تحصيل")[0].performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("تحصيل").fetchSemanticsNodes().size == 2 }
        val plan = erp.getInstallments().single()
        assertEquals(1, erp.getInstallmentPayments(plan.id).count { it.status == "مسدد" })
        assertEquals(100.0, plan.paidTotal, 0.001)
    }

    @Test
    fun clearTheCustomersTable() {
        erp.saveCustomer(CustomerItem(name = "عادل"))
        open()
        waitText("عادل")
        // The clear button has no text: it is the node after "+ عميل" in their row.
        val add = rule.onNodeWithText("+ عميل").fetchSemanticsNode()
        val row = add.parent!!.children
        // The node after the add button among its parent's children; this index fails if the add
        // button comes last.
        val sweepId = row[row.indexOfFirst { it.id == add.id } + 1].id
        // A matcher on the semantics id picks exactly that node.
        rule.onNode(SemanticsMatcher("clear button") { it.id == sweepId }).performClick()
        rule.onNodeWithText("تفريغ الجدول").performClick()
        waitText("لا يوجد عملاء")
        assertTrue(erp.getCustomers().isEmpty())
    }
}
