/*
 * Drives MainActivity's cloud screens against the server process that CloudStandIn starts on a
 * loopback port. The first test registers and verifies an account through FenlalorCloudClient,
 * outside the UI, then logs in through the form and uses the sync dialog: sync now, connection
 * check and server health. The second test points the app at a closed port and expects the health
 * check to report offline.
 */
package com.fenlalor.storesystem.sync

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.ui.AnyThreadToast
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The cloud jobs from the app's own screens, against the stand-in server (stubs/cloud). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class CloudAppTest {
    /**
     * This rule is outermost, so the Choreographer is reset before the Compose rule launches the
     * activity.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll idles the main looper first, so posted results and toasts show up; polling stops
     * after 15 seconds.
     */
    private fun wait(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Fields are scrolled into view first, because the login form may be longer than the screen.
     */
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun cloudLoginReachesTheDashboardAndTheSyncDialogShowsTheServersAnswers() {
        // The server lives for the whole JVM, so each run registers under a random address to
        // avoid clashing with an earlier account.
        val email = "shop${UUID.randomUUID().toString().take(8)}@shop.test"
        // The account is registered and then verified with the code from the server's log, so the
        // login form can succeed; the tenant id is kept for later checks.
        val tenantId = runBlocking {
            val client = FenlalorCloudClient()
            client.register(CloudStandIn.baseUrl, "محل النور", "", email, "0100", "pass123", "pass123")
            client.verifyOtp(CloudStandIn.baseUrl, email, CloudStandIn.printedCode(email)).tenantId
        }
        // The server editor has to be opened before its URL field can be filled.
        click("تعديل السيرفر")
        field("رابط السيرفر السحابي", CloudStandIn.baseUrl)
        field("اسم المستخدم أو البريد الإلكتروني", email)
        field("كلمة المرور", "pass123")
        click("تسجيل الدخول والمزامنة الفورية")
        wait { shows("لوحة المتابعة اليومية") }
        assertTrue(SyncCoordinator.loadSavedSession(rule.activity).let { it.isCloud && it.tenantId == tenantId })

        // The status text changes while a sync runs. Waiting until syncing is over keeps the label
        // the same between reading it and clicking it, and the click opens the sync dialog.
        wait { !SyncCoordinator.syncState.value.syncing }
        rule.onNodeWithText(SyncCoordinator.syncState.value.statusText).performClick()
        wait { shows("تفاصيل وحالة المزامنة السحابية") }
        rule.onNodeWithText("مزامنة الآن").performClick()
        // The toast names the server URL, so a sync against any other server would not match.
        wait { ShadowToast.getTextOfLatestToast()?.startsWith("تمت المزامنة مع ${CloudStandIn.baseUrl} بنجاح") == true }
        rule.onNodeWithText("فحص الاتصال").performClick()
        wait { shows("والمزامنة السحابية جاهزة (حساب #$tenantId)") }
        rule.onNodeWithText("صحة الخادم").performClick()
        wait { shows("صحة الخادم: online") && shows("• المزامنة السحابية: تعمل") && shows("• الحسابات وتسجيل الدخول: تعمل") }
        rule.onNodeWithText("إغلاق").performClick()
        wait { !shows("تفاصيل وحالة المزامنة السحابية") }
    }

    @Test
    fun serverHealthWithNoServerListeningShowsTheFailure() {
        // ServerSocket(0) picks a free port and closes it at once, so nothing listens there.
        val deadPort = ServerSocket(0).use { it.localPort }
        click("تعديل السيرفر")
        field("رابط السيرفر السحابي", "http://127.0.0.1:$deadPort")
        // Local login is used; the health check still goes to the server URL entered in the
        // editor.
        click("محلي بدون نت")
        click("دخول محلي على قاعدة الموبايل")
        wait { shows("لوحة المتابعة اليومية") }
        rule.onNodeWithText(SyncCoordinator.syncState.value.statusText).performClick()
        rule.onNodeWithText("صحة الخادم").performClick()
        wait { shows("صحة الخادم: offline") && shows("تعذر الاتصال بالخادم") }
    }
}
