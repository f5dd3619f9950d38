/*
 * Exercises the settings screen after a local login: shop details, printer choice, backup export
 * and restore, the PIN lock and the accent palette. Each test acts through the Compose tree, then
 * checks stored settings, shared preferences, started intents or the latest toast. Toasts and
 * activity results reach the test through Robolectric shadows. The wait helper idles the main
 * looper on every poll so that posted work, such as a toast, runs before the condition is read.
 * Two tests recreate the activity to show that a choice survives a restart.
 */
package com.fenlalor.storesystem.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.CustomerItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.sync.SyncCoordinator
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorThemeState
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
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

/** The settings jobs from the start: local login, the settings tile, then the action (AnyThreadToast: CustomersDebtsScreenTest.kt). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class SettingsScreenTest {
    /**
     * Order -2 makes this rule wrap the Compose rule, so it is applied before the activity starts.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because the activity exists only once the rule has launched it.
     */
    private val erp by lazy { StoreErpRepository(rule.activity) }
    /**
     * The preferences file where the screen writes the palette index and the PIN flag, read here
     * to check what was saved.
     */
    private val prefs by lazy { rule.activity.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE) }

    /**
     * Stops the sync coordinator's foreground loop after each test so it does not carry into the
     * next one.
     */
    @After fun stop() = SyncCoordinator.stopForegroundLoop()

    private fun open() { rule.loginLocally(); rule.openModule("الإعدادات") }
    /**
     * Idles the main looper before each check so posted callbacks, toasts among them, have run.
     * The wait fails after five seconds.
     */
    private fun wait(cond: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches only the newest toast and only its exact text, so an earlier toast with the same
     * words stops counting once a later one is shown.
     */
    private fun waitToast(text: String) = wait { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Scrolls first because the settings content is taller than the test screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches the field by a substring of its label and replaces its whole text.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)

    /** Answers the file picker the screen launched with the uri of a file holding [text]. */
    private fun pick(text: String) {
        // The file is written before the click so it is ready when the picker's result arrives.
        val file = File(rule.activity.cacheDir, "backup.json").apply { writeText(text) }
        click("استعادة نسخة احتياطية من ملف")
        // The picker's intent exists only after the click. The result goes to the next activity
        // started for result, with RESULT_OK and the file's uri as data.
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun shopDataIsSavedAndShownWhenTheScreenOpensAgain() {
        open()
        type("اسم المحل", "محل النور للموبايل"); type("رقم الهاتف", "01012345678")
        type("العنوان", "شارع الجيش"); type("تذييل الفاتورة", "البضاعة المباعة لا ترد")
        click("💾 حفظ إعدادات المحل")
        waitToast("تم حفظ ومزامنة إعدادات المحل ✓")
        // The four keys are read in the same order in which their fields were typed.
        assertEquals(listOf("محل النور للموبايل", "01012345678", "شارع الجيش", "البضاعة المباعة لا ترد"),
            listOf("company_name", "company_phone", "company_address", "receipt_footer").map { erp.getSetting(it) })
        // Going back and reopening the module shows that the values are loaded from storage, not
        // kept from the first visit.
        rule.onNodeWithContentDescription("رجوع").performClick()
        rule.openModule("الإعدادات")
        wait { shown("محل النور للموبايل") && shown("البضاعة المباعة لا ترد") }
    }

    @Test fun pairedPrinterChosenIsKeptForTheReceipts() {
        // Granting the Bluetooth connect permission and setting up one bonded device gives the
        // picker a device to list.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        open()
        // Before any choice, the screen shows its no-printer text.
        assertTrue(shown("لم يتم اختيار طابعة بعد"))
        click("اختيار طابعة مقترنة")
        wait { shown("(00:11:22:33:44:55)") }
        rule.onNodeWithText("(00:11:22:33:44:55)", substring = true).performClick()
        waitToast("تم حفظ طابعة الفواتير ✓")
        // The address is saved under bt_printer_mac, and the screen then shows it in place of the
        // no-printer text.
        assertEquals("00:11:22:33:44:55", erp.getSetting("bt_printer_mac"))
        wait { shown("00:11:22:33:44:55") && !shown("لم يتم اختيار طابعة بعد") }
    }

    @Test fun backupIsExportedAndSharedThroughTheFileProvider() {
        erp.saveCustomer(CustomerItem(name = "سارة", phone = "01112223334"))
        erp.saveSetting("company_name", "محل النور")
        open()
        click("تصدير ومشاركة نسخة احتياطية")
        // The export ends in a started activity, which the test waits for before reading it.
        wait { shadowOf(rule.activity.application).peekNextStartedActivity() != null }
        // The started intent wraps the send intent under EXTRA_INTENT, as a chooser does. The
        // stream uri and the subject sit on the inner intent.
        val send = shadowOf(rule.activity.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uri must come from the app's FileProvider authority.
        assertEquals("com.fenlalor.storesystem.fileprovider", uri.authority)
        val name = send.getStringExtra(Intent.EXTRA_SUBJECT)!!
        assertTrue(name, name.startsWith("Northwind_Backup_") && name.endsWith(".json"))
        // The subject is the file name, and the file itself lies under exports in the cache
        // directory.
        val json = JSONObject(File(rule.activity.cacheDir, "exports/$name").readText())
        assertEquals("سارة", json.getJSONArray("customers").getJSONObject(0).getString("name"))
        // The customers and store_settings arrays each hold the one row saved before the export.
        assertEquals("محل النور", json.getJSONArray("store_settings").getJSONObject(0).getString("setting_value"))
    }

    @Test fun backupIsRestoredFromTheChosenFile() {
        open()
        // The file holds three records in all (one customer, one sale and one setting), which is
        // the count the toast reports.
        pick("""{"customers":[{"id":"7","name":"منى","phone":"01223334445"}],
            "sales":[{"id":"3","customer_id":"7","total":"250","sale_date":"2026-01-05 10:00:00"}],
            "store_settings":[{"sync_uid":"set_company_name","setting_key":"company_name","setting_value":"محل الأمل"}]}""")
        waitToast("تم استعادة 3 سجل بنجاح ✓")
        // The name search finds the restored customer; single fails if the restore added the
        // customer twice.
        val mona = erp.getCustomers("منى").single()
        assertEquals("01223334445", mona.phone)
        // The sale still points at its customer.
        assertEquals(listOf(250.0), erp.getCustomerStatement(mona).sales.map { it.total })
        // The restored shop name appears on the open screen without leaving it.
        wait { shown("محل الأمل") }
    }

    @Test fun emptyBackupFileIsRefused() {
        open()
        // A file holding only whitespace is treated as empty.
        pick(" \n")
        waitToast("ملف النسخة الاحتياطية فارغ")
    }

    @Test fun brokenBackupFileRestoresNothing() {
        open()
        // The customers array is complete but the document is cut off, so parsing fails. The test
        // expects no customer row either.
        pick("""{"customers":[{"name":"منى"}], "store_settings": """)
        wait { ShadowToast.getTextOfLatestToast()?.startsWith("فشل الاستعادة: ") == true }
        assertTrue(erp.getCustomers("منى").isEmpty())
    }

    @Test fun pinSetInSettingsLocksTheNextStart() {
        open()
        // The PIN switch is the only toggleable node, which onNode requires. Switching it on shows
        // the PIN field.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        type("الرقم السري", "2468")
        click("حفظ إعدادات القفل")
        waitToast("تم تفعيل القفل بالرقم السري ✓")
        // Recreating the activity runs a new start, which must ask for the PIN before anything
        // else.
        rule.activityRule.scenario.recreate()
        wait { shown("أدخل الرقم السري للمتابعة إلى لوحة التحكم") }
        // A wrong PIN keeps the lock screen and shows an error.
        rule.onNode(hasSetTextAction()).performTextInput("1357")
        rule.onNodeWithText("فتح المنظومة").performClick()
        wait { shown("الرقم السري غير صحيح، حاول مرة أخرى") }
        rule.onNode(hasSetTextAction()).performTextReplacement("2468")
        rule.onNodeWithText("فتح المنظومة").performClick()
        // The dashboard's local-work text appears only after the unlock.
        wait { shown("عمل محلي على هذا الجهاز") && !shown("أدخل الرقم السري للمتابعة") }
    }

    @Test fun accentPalettePickedRecoloursTheAppAndIsKeptAfterARestart() {
        open()
        click("الأزرق العالمي")
        // Picking the palette at index 1 sets the gold colour to that palette's dark primary.
        wait { FenlalorColors.gold == FenlalorThemeState.palettes[1].darkPrimary }
        rule.onNode(hasText("الأزرق العالمي") and isSelected()).assertExists()
        // The chosen index is saved under accent_palette_idx.
        assertEquals(1, prefs.getInt("accent_palette_idx", 0))
        // A new process starts on the default palette; the restarted MainActivity reads the saved one.
        FenlalorThemeState::class.java.getDeclaredMethod("setAccentIndex", Int::class.javaPrimitiveType).apply { isAccessible = true }.invoke(FenlalorThemeState, 0)
        rule.activityRule.scenario.recreate()
        wait { FenlalorThemeState.accentIndex == 1 && shown("عمل محلي على هذا الجهاز") }
    }

    @Test fun pinShorterThanFourDigitsIsRefused() {
        open()
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Two digits are fewer than the required four.
        type("الرقم السري", "12")
        click("حفظ إعدادات القفل")
        waitToast("الرقم السري يجب أن يكون 4 أرقام على الأقل")
        // After the refusal, the lock is still off in preferences.
        assertFalse(prefs.getBoolean("app_pin_enabled", false))
    }
}
