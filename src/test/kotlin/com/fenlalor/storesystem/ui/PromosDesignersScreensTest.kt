/*
 * Drives two MainActivity modules, the promos and alerts tile and the designers and system tile,
 * after a local login. Data is seeded through StoreRepository, StoreErpRepository and
 * EnterpriseStudiosRepository, and both screen text and stored rows are asserted. The helpers
 * build on one polling wait that idles the main looper for up to 15 seconds. click waits for its
 * text before clicking, and save also waits for the dialog title to disappear, so stored rows are
 * read only after the dialog has finished. Card controls have no text of their own, so they are
 * found by structure: the clickable or toggleable children of the node that holds the card's text.
 * The last test registers a cloud account with FenlalorCloudClient against CloudStandIn.baseUrl
 * and then logs in through the screen.
 */
package com.fenlalor.storesystem.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.sync.CloudStandIn
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

/** The promos/alerts and designers/system tiles, from MainActivity through the local login. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class PromosDesignersScreensTest {
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * Composition effects run on Dispatchers.Main, which is the main looper that waitFor idles.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * The repositories are lazy because rule.activity only exists once the rule has launched the
     * activity.
     */
    private val core by lazy { StoreRepository(rule.activity) }
    private val erp by lazy { StoreErpRepository(rule.activity) }
    private val studio by lazy { EnterpriseStudiosRepository(rule.activity) }

    /**
     * The foreground sync loop can keep running after a test, so it is stopped after each one.
     */
    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    private fun promos() { rule.loginLocally(); rule.openModule("العروض والتنبيهات") }
    private fun designers() { rule.loginLocally(); rule.openModule("المصممون والنظام") }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles the main looper on every poll, so posted toasts and handler work run before the
     * condition is checked.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitFor(text: String) = waitFor { shows(text) }
    private fun click(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }
    /** Clicks a dialog's button and waits for the dialog (by its title) to close. */
    private fun save(button: String, title: String) { click(button); waitFor { !shows(title) } }
    /**
     * performTextReplacement overwrites any prefilled value in a single step.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
    /** The icon buttons (no text of their own) on the card that shows [text], in their order. */
    private fun iconOnCard(text: String, index: Int): SemanticsNodeInteraction =
        rule.onAllNodes(hasClickAction() and !isToggleable() and hasParent(hasAnyChild(hasText(text))))[index]
    private fun switchOnCard(text: String) = rule.onNode(isToggleable() and hasParent(hasAnyChild(hasText(text))))

    // ── العروض والتنبيهات ──

    @Test
    fun lowStockItemIsToppedUpAndLeavesTheList() {
        core.saveProduct(ProductItem(name = "شاحن سريع", quantity = 1.0, minStock = 5.0, buyPrice = 50.0))
        core.saveProduct(ProductItem(name = "سماعة", quantity = 20.0, minStock = 5.0))
        promos()
        waitFor("شاحن سريع")
        // Quantity 1 is below minStock 5, so the charger is listed. 20 is not below 5, so the
        // headset is absent.
        assertTrue(shows("1 صنف ناقص"))
        assertFalse(shows("سماعة"))
        click("+9")
        waitFor("مخزنك متوازن بالكامل")
        // The +9 button brings stock from 1 to 1 + 9 = 10, and the product leaves the shortage
        // list.
        assertEquals(10.0, core.getProducts("شاحن").single().quantity, 0.001)
        assertEquals("تم تزويد رصيد شاحن سريع (+9) ✓", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun couponIsIssuedAndShown() {
        promos()
        click("الكوبونات (0)")
        click("إصدار كوبون خصم جديد")
        // "save 20" is stored as "SAVE20": the space is removed and the code is upper-cased.
        type("رمز الكوبون", "save 20")
        type("قيمة الخصم بالنسبة", "20")
        save("تأكيد الإصدار", "إصدار كوبون خصم حصري")
        waitFor("خصم 20%")
        assertTrue(shows("SAVE20"))
        val saved = erp.getPromoCodes().single()
        // A percentage discount is stored with type "نسبة" and value 20.
        assertEquals(Triple("SAVE20", "نسبة", 20.0), Triple(saved.code, saved.discType, saved.discValue))
    }

    @Test
    fun freeShippingCouponIsNotSavedAsAPercentage() {
        promos()
        click("الكوبونات (0)")
        click("إصدار كوبون خصم جديد")
        type("رمز الكوبون", "SHIP")
        // Selects the option next to the free-shipping text, which is not yet selected.
        rule.onNode(isNotSelected() and hasAnySibling(hasText("ميزة شحن مجاني"))).performClick()
        save("تأكيد الإصدار", "إصدار كوبون خصم حصري")
        val saved = erp.getPromoCodes().single()
        // A free-shipping coupon is stored with value 0 and its own type, not as a percentage.
        assertEquals("شحن مجاني" to 0.0, saved.discType to saved.discValue)
    }

    @Test
    fun couponWithoutACodeIsRefused() {
        promos()
        click("الكوبونات (0)")
        click("إصدار كوبون خصم جديد")
        type("رمز الكوبون", "")
        click("تأكيد الإصدار")
        rule.waitForIdle()
        assertEquals("أدخل رمز الكوبون", ShadowToast.getTextOfLatestToast())
        // The dialog stays open after the refusal, and nothing is stored.
        assertTrue(shows("إصدار كوبون خصم حصري"))
        assertTrue(erp.getPromoCodes().isEmpty())
    }

    @Test
    fun couponIsToggledCopiedAndDeleted() {
        erp.savePromoCode(PromoCodeItem(code = "EID15", discValue = 15.0))
        promos()
        click("الكوبونات (1)")
        waitFor("EID15")
        switchOnCard("EID15").performClick()
        // The switch clears isActive in storage. The wait confirms that before the switch state on
        // screen is checked.
        waitFor { !erp.getPromoCodes().single().isActive }
        switchOnCard("EID15").assertIsOff()
        rule.onNodeWithContentDescription("نسخ الكوبون").performClick()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copying puts exactly the coupon code on the clipboard.
        assertEquals("EID15", clip.getItemAt(0).text.toString())
        iconOnCard("EID15", 1).performClick()
        waitFor("لا توجد كوبونات خصم نشطة حالياً.")
        assertTrue(erp.getPromoCodes().isEmpty())
    }

    @Test
    fun couponsTableIsCleared() {
        erp.savePromoCode(PromoCodeItem(code = "A1", discValue = 5.0))
        erp.savePromoCode(PromoCodeItem(code = "B2", discValue = 7.0))
        promos()
        click("الكوبونات (2)")
        click("محو")
        // The confirmation names the number of rows to delete, here 2.
        waitFor("سيتم حذف 2 سجل")
        click("تفريغ الجدول")
        waitFor("الكوبونات (0)")
        assertTrue(erp.getPromoCodes().isEmpty())
    }

    @Test
    fun bundleIsAddedEditedToggledAndDeleted() {
        promos()
        click("الباقات (0)")
        click("تصميم بالة مجمّعة (G-Bundle) جديدة")
        type("اسم الباقة الاعلاني", "باقة الحماية")
        type("محتوى الباقة", "جراب + اسكرين")
        type("إجمالي الأصلي", "300")
        type("سعر الحزمة", "250")
        save("حفظ الباقة", "إنشاء باقة مجمّعة جديدة")
        waitFor("باقة الحماية")
        // The first icon on the bundle card opens the edit dialog.
        iconOnCard("باقة الحماية", 0).performClick()
        waitFor("تعديل باقة مجمّعة")
        type("سعر الحزمة", "220")
        save("حفظ الباقة", "تعديل باقة مجمّعة")
        waitFor("220")
        // The edit replaces only the bundle price: regular 300 is kept and the bundle price
        // becomes 220.
        assertEquals(listOf(Triple("باقة الحماية", 300.0, 220.0)), studio.getProductBundles().map { Triple(it.bundleName, it.regularPrice, it.bundlePrice) })
        switchOnCard("باقة الحماية").performClick()
        waitFor { !studio.getProductBundles().single().isActive }
        switchOnCard("باقة الحماية").assertIsOff()
        iconOnCard("باقة الحماية", 1).performClick()
        waitFor("لا توجد باقات مجمعة")
        assertTrue(studio.getProductBundles().isEmpty())
    }

    @Test
    fun bundleWithoutANameIsNotSaved() {
        promos()
        click("الباقات (0)")
        click("تصميم بالة مجمّعة (G-Bundle) جديدة")
        type("سعر الحزمة", "100")
        click("حفظ الباقة")
        rule.waitForIdle()
        // A bundle without a name is not saved, and the create dialog stays open.
        assertTrue(shows("إنشاء باقة مجمّعة جديدة"))
        assertTrue(studio.getProductBundles().isEmpty())
    }

    // ── المصممون والنظام ──

    @Test
    fun designerIsAddedSearchedEditedCalledAndDeleted() {
        erp.saveDesigner(DesignerItem(designerName = "سامي", specialty = "شعارات", phone = "0111"))
        designers()
        click("➕")
        type("اسم المصمم رباعي", "ليلى حسن")
        type("التخصص الفني", "هويات")
        type("الرقم الهاتفي", "0100200")
        save("حفظ", "إضافة مصمم جديد")
        waitFor("ليلى حسن")
        rule.onNode(hasSetTextAction() and hasText("بحث")).performTextReplacement("هويات")
        // Searching "هويات" matches the new designer's specialty and hides "سامي".
        waitFor { !shows("سامي") }
        // Only the filtered card is visible, so a single edit button matches.
        click("✏️")
        type("اسم المصمم رباعي", "ليلى محمود")
        save("حفظ", "تعديل بيانات مصمم")
        waitFor("ليلى محمود")
        assertEquals(listOf("ليلى محمود" to "0100200"), erp.getDesigners("هويات").map { it.designerName to it.phone })
        click("📞")
        // The dial intent is read from the application's shadow and carries the stored phone
        // number.
        val dial = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:0100200", dial.action to dial.data.toString())
        iconOnCard("ليلى محمود", 2).performClick()
        // The empty-list text appears because the search still filters out "سامي", who remains
        // stored, as the next line checks.
        waitFor("لا يوجد مصممون مسجلون")
        assertEquals(listOf("سامي"), erp.getDesigners().map { it.designerName })
    }

    @Test
    fun designersTableIsCleared() {
        erp.saveDesigner(DesignerItem(designerName = "سامي"))
        erp.saveDesigner(DesignerItem(designerName = "منى"))
        designers()
        waitFor("المصممون (2)")
        // The trash button asks for confirmation, and the confirm button empties the whole
        // designers table.
        click("🗑️")
        click("تفريغ الجدول")
        waitFor("لا يوجد مصممون مسجلون")
        assertTrue(erp.getDesigners().isEmpty())
    }

    @Test
    fun systemTabShowsTheCloudAccountSyncsAndDiagnosesTheServer() {
        // A random part makes the email new on each run, so registration does not clash with an
        // account made earlier.
        val email = "des${UUID.randomUUID().toString().take(8)}@shop.test"
        // Registers and then verifies with the code that CloudStandIn.printedCode returns for the
        // email. The verified response supplies the tenant id shown later.
        val tenantId = runBlocking {
            val client = FenlalorCloudClient()
            client.register(CloudStandIn.baseUrl, "محل النور", "", email, "0100", "pass123", "pass123")
            client.verifyOtp(CloudStandIn.baseUrl, email, CloudStandIn.printedCode(email)).tenantId
        }
        // No loginLocally here: the test logs in on the login screen against the given server URL
        // with the new account.
        rule.onNodeWithText("تعديل السيرفر").performScrollTo().performClick()
        rule.onNodeWithText("رابط السيرفر السحابي").performScrollTo().performTextReplacement(CloudStandIn.baseUrl)
        rule.onNodeWithText("اسم المستخدم أو البريد الإلكتروني").performScrollTo().performTextReplacement(email)
        rule.onNodeWithText("كلمة المرور").performScrollTo().performTextReplacement("pass123")
        rule.onNodeWithText("تسجيل الدخول والمزامنة الفورية").performScrollTo().performClick()
        waitFor("لوحة المتابعة اليومية")
        // Saving a designer after login leaves a local change for the manual sync to push.
        erp.saveDesigner(DesignerItem(designerName = "رامي"))
        rule.openModule("المصممون والنظام")
        click("مركز النظام والتشخيص")
        waitFor("#$tenantId")
        click("مزامنة فورية")
        // The sync is done once the pending counter reads 0 and the sync state is neither running
        // nor in error.
        waitFor { shows("معلق: 0") && !SyncCoordinator.syncState.value.syncing && !SyncCoordinator.syncState.value.isError }
        click("تشخيص السيرفر")
        // The diagnosis result names the tenant id of the logged-in account.
        waitFor("والمزامنة السحابية جاهزة (حساب #$tenantId)")
    }
}
