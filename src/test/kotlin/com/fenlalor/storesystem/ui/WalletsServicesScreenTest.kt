/*
 * Tests the wallets and services module end to end: wallet transfers, the transfer log's provider
 * filter and search, wallet lines with their recharges, and payment services. Tests seed a line or
 * transfers through StoreRepository, log in, open the module and drive its dialogs by label. They
 * then check line balances, the safe balance and the stored rows. A save counts as done when the
 * dialog title leaves the screen, and refused checks that the title stays.
 */
package com.fenlalor.storesystem.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.WalletLineItem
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WalletsServicesScreenTest {
    /**
     * Order -2 makes this rule wrap the Compose rule, so it is applied before the activity starts.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because the activity exists only once the rule has launched it.
     */
    private val core by lazy { StoreRepository(rule.activity) }

    /**
     * Stops the sync coordinator's foreground loop after each test so it does not carry into the
     * next one.
     */
    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    /** MainActivity → local login → the module's tile. */
    private fun open() {
        rule.loginLocally()
        rule.openModule("المحافظ والخدمات")
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shows(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Clicks a dialog's button and waits for the dialog (by its title) to close. */
    private fun save(button: String, title: String) { click(button); rule.waitUntil(5_000) { !shows(title) } }
    /** Clicks a dialog's button; the dialog (by its title) must stay open. */
    private fun refused(button: String, title: String) { click(button); rule.waitForIdle(); assertTrue(shows(title)) }
    /**
     * Requires exactly one selectable node with this exact text. Where the same chip text appears
     * twice, the test uses onLast instead.
     */
    private fun chip(text: String) = rule.onNode(hasText(text) and isSelectable()).performClick()
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * One line with balance 1000, shown as (1,000) on its chip; returns the stored row.
     */
    private fun seedLine(): WalletLineItem {
        core.saveWalletLine(WalletLineItem(lineName = "خط المحل", phoneNumber = "01000000001", currentBalance = 1000.0))
        return core.getWalletLines().single()
    }

    @Test
    fun transferFromALineIsRecordedInTheSafeAndLogged() {
        seedLine()
        open()
        click("+ عملية")
        waitFor("خط المحل (1,000)")
        chip("خط المحل (1,000)")
        type("رقم العميل *", "01099999999")
        type("المبلغ *", "500")
        type("العمولة", "10")
        save("حفظ وإرسال", "تسجيل عملية محفظة ومزامنتها")
        waitFor("العميل: 01099999999 • الخط: 01000000001")
        // The line pays out the 500 and goes from 1000 to 500. The safe takes the 500 plus the 10
        // commission, giving 510.
        assertEquals(500.0, core.getWalletLines().single().currentBalance, 0.001)
        assertEquals(510.0, core.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun lineOfTheFormerNetworkIsDroppedWhenTheNetworkChanges() {
        seedLine()
        open()
        click("+ عملية")
        waitFor("خط المحل (1,000)")
        chip("خط المحل (1,000)")
        // The provider name appears both as a log filter chip and as a dialog chip; onLast picks
        // the dialog's chip, choosing a different network from the line's.
        rule.onAllNodes(hasText("اتصالات كاش") and isSelectable()).onLast().performClick()
        type("رقم العميل *", "01099999999")
        type("المبلغ *", "500")
        save("حفظ وإرسال", "تسجيل عملية محفظة ومزامنتها")
        // The line was dropped, so its balance stays at 1000 and the transfer is stored with line
        // id 0.
        assertEquals(1000.0, core.getWalletLines().single().currentBalance, 0.001)
        assertEquals(0L, core.getVodafoneTransfers().single().lineId)
    }

    @Test
    fun transferWithoutAnAmountIsRefused() {
        open()
        click("+ عملية")
        type("رقم العميل *", "01099999999")
        // With no amount typed, the save is refused and no transfer is stored.
        refused("حفظ وإرسال", "تسجيل عملية محفظة ومزامنتها")
        assertTrue(core.getVodafoneTransfers().isEmpty())
    }

    @Test
    fun transfersLogIsFilteredByProviderAndSearched() {
        // One transfer per provider, written straight to the repository before the screen opens.
        core.addVodafoneTransfer("01011111111", "تحويل صادر", 100.0, 5.0, "فودافون كاش", null, false)
        core.addVodafoneTransfer("01122222222", "استلام وارد", 200.0, 5.0, "اتصالات كاش", null, false)
        open()
        waitFor("العميل: 01122222222")
        chip("اتصالات كاش")
        // Filtering by the second provider hides the first number and keeps the other.
        rule.waitUntil(5_000) { !shows("العميل: 01011111111") }
        assertTrue(shows("العميل: 01122222222"))
        chip("الكل")
        // Back on all providers, the search 0101 matches only the first number.
        rule.onNode(hasSetTextAction() and hasText("بحث برقم الهاتف", substring = true)).performTextReplacement("0101")
        rule.waitUntil(5_000) { !shows("العميل: 01122222222") }
        assertTrue(shows("العميل: 01011111111"))
    }

    @Test
    fun lineIsAddedEditedThenDeleted() {
        open()
        click("خطوط المحافظ")
        click("+ خط")
        type("اسم الخط *", "خط أحمد")
        type("رقم الشريحة *", "01012345678")
        type("الرصيد الحالي", "300")
        save("حفظ", "خط محفظة جديد")
        waitFor("خط أحمد")
        click("خط أحمد")
        type("اسم الخط *", "خط محمود")
        save("حفظ", "تعديل خط المحفظة")
        waitFor("خط محمود")
        // Renaming the line keeps its balance of 300.
        assertEquals(listOf("خط محمود" to 300.0), core.getWalletLines().map { it.lineName to it.currentBalance })
        click("خط محمود")
        // The delete button is on the edit dialog, and save waits for that dialog's title to go.
        save("حذف", "تعديل خط المحفظة")
        waitFor("لا توجد خطوط محافظ مضافة")
        assertTrue(core.getWalletLines().isEmpty())
    }

    @Test
    fun lineWithoutANameIsRefused() {
        open()
        click("خطوط المحافظ")
        click("+ خط")
        type("رقم الشريحة *", "01012345678")
        // With no name, the save is refused and no line is stored.
        refused("حفظ", "خط محفظة جديد")
        assertTrue(core.getWalletLines().isEmpty())
    }

    @Test
    fun lineIsRechargedFromTheSafe() {
        seedLine()
        open()
        click("خطوط المحافظ")
        waitFor("+ تغذية")
        click("+ تغذية")
        type("مبلغ التغذية المضاف *", "200")
        // The switch makes the recharge come out of the safe.
        rule.onNode(isToggleable()).performClick()
        save("تأكيد التغذية", "تغذية الخط")
        // 1000 plus 200 gives 1,200 on the line, and the safe falls to -200.
        waitFor("الرصيد: 1,200")
        assertEquals(-200.0, core.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun zeroRechargeChangesNothing() {
        seedLine()
        open()
        click("خطوط المحافظ")
        waitFor("+ تغذية")
        click("+ تغذية")
        // No amount is typed. The dialog still closes, but the line and the safe stay as they
        // were.
        rule.onNode(isToggleable()).performClick()
        save("تأكيد التغذية", "تغذية الخط")
        assertEquals(1000.0, core.getWalletLines().single().currentBalance, 0.001)
        assertEquals(0.0, core.getDashboardSummary().safeBalance, 0.001)
    }

    @Test
    fun serviceIsRecordedAndListed() {
        open()
        click("خدمات الدفع والشحن")
        click("+ خدمة")
        type("نوع الخدمة", "فاتورة كهرباء")
        type("الرقم / الحساب", "778899")
        type("المبلغ", "150")
        type("الرسوم", "5")
        save("حفظ", "تسجيل خدمة دفع / شحن")
        waitFor("فاتورة كهرباء • 778899")
        // 150 plus the 5 fee gives the 155 total, both shown and stored.
        assertTrue(shows("الإجمالي: 155"))
        assertEquals(155.0, core.getServices().single().total, 0.001)
    }

    @Test
    fun serviceWithoutAnAmountIsRefused() {
        open()
        click("خدمات الدفع والشحن")
        click("+ خدمة")
        type("نوع الخدمة", "كارت شحن")
        // With no amount, the save is refused and no service row is stored.
        refused("حفظ", "تسجيل خدمة دفع / شحن")
        assertTrue(core.getServices().isEmpty())
    }
}
