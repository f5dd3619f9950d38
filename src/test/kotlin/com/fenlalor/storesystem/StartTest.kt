/*
 * Drives MainActivity through Compose on Robolectric from a fresh start: the trial badge, local
 * login to the dashboard, logout, the licence gate once the trial is over, the app PIN, and the
 * sign-in deep link that returns from Google. Each test sets state through SharedPreferences or
 * SyncCoordinator.saveSession, then calls restart so the recreated activity reads it again and
 * picks its start screen from it. The shows and waitFor helpers match text by substring anywhere
 * in the semantics tree, so a label may carry extra words around it.
 */
package com.fenlalor.storesystem

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.platform.app.InstrumentationRegistry
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.sync.SyncCoordinator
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit applies lower rule orders further out, and a rule with no order gets -1. So this
     * rule's starting() resets the Choreographer fields before the Compose rule launches the
     * activity.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * Dispatchers.Main is passed as the Compose effect context, so recompositions and effects run
     * on the main looper that Robolectric drives.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * This is read through rule.activity on each use, so it still works after restart recreates
     * the activity.
     */
    private val context: Context get() = rule.activity.applicationContext
    // Nothing listens there, so cloud calls fail at once.
    private val deadServer = "http://127.0.0.1:9"

    /**
     * A login may start the foreground sync loop, and it must not keep running into the next test.
     */
    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    /**
     * Destroys and rebuilds the activity, so it chooses its start screen again from whatever the
     * test stored.
     */
    private fun restart() = rule.activityRule.scenario.recreate()
    /**
     * Returns false when nothing matches instead of failing as assertExists would, so it can be
     * polled or negated.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws a timeout once 10 000 ms pass without a match.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    @Test
    fun freshInstallInItsTrialReachesTheLoginScreen() {
        // This is the first evaluate on a fresh install, which starts the trial, so the badge
        // shows the three-day trial.
        assertTrue(LicenseTrialManager.evaluate(context).isTrialActive)
        rule.onNodeWithText("دخول سحابي").assertExists()
        assertTrue(shows("تجربة مجانية (3 أيام)"))
    }

    /** The start command of the README: prints the login screen, then the dashboard after a local login. */
    @Test
    fun localLoginReachesTheDashboard() {
        // Dumps the whole semantics tree, at any depth, to the test output, before and after
        // login; nothing is asserted on it.
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        rule.loginLocally()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        assertTrue(shows("مبيعات اليوم") && shows("عمل محلي على هذا الجهاز"))
        // Local login must persist a session that is logged in, is not a cloud session, and
        // carries the admin role.
        val saved = SyncCoordinator.loadSavedSession(context)
        assertTrue(saved.isLoggedIn && !saved.isCloud)
        assertEquals("admin", saved.role)
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        rule.loginLocally()
        // The logout icon is found by its content description, and the dialog's confirm button
        // follows.
        rule.onNodeWithContentDescription("تسجيل الخروج").performClick()
        rule.onNodeWithText("خروج").performClick()
        waitFor("دخول سحابي")
        assertFalse(SyncCoordinator.loadSavedSession(context).isLoggedIn)
    }

    @Test
    fun duringTheTrialTheBadgeOpensTheGateAndWorkContinuesLocally() {
        // The badge text also carries the remaining time, so it is matched by substring.
        rule.onNodeWithText("تجربة مجانية", substring = true).performClick()
        waitFor("تفعيل المنظومة")
        // The continue button may lie below the visible part of the gate, so it is scrolled into
        // view before the click.
        rule.onNodeWithText("متابعة العمل المحلي (فترة التجربة)").performScrollTo().performClick()
        waitFor("دخول سحابي")
    }

    @Test
    fun expiredTrialShowsTheGateAndNoStartSettingOrDatePassesIt() {
        // The trial is seen 4 days on, then the clock is back at today: the trial stays over.
        assertTrue(LicenseTrialManager.evaluateAt(context, System.currentTimeMillis() + 4 * 86_400_000L).isExpired)
        // A logged-in session must still land on the gate, not the dashboard, once the trial is
        // over; with deadServer saved, cloud calls fail at once.
        SyncCoordinator.saveSession(context, UserSessionState(isLoggedIn = true, username = "admin", baseUrl = deadServer))
        restart()
        waitFor("تفعيل المنظومة")
        // The gate names the backward device date as its reason.
        assertTrue(shows("تاريخ الجهاز غير صحيح"))
        assertFalse(shows("متابعة العمل المحلي") || shows("لوحة المتابعة اليومية") || shows("دخول سحابي"))
        // The code is typed into the field found by its label, and the activation attempt is
        // expected to end in the connection-failure text.
        rule.onNodeWithText("كود الترخيص").performTextInput("ABCD-1234-EFGH")
        rule.onNodeWithText("تفعيل بالكود").performScrollTo().performClick()
        waitFor("تعذر الاتصال بالخادم")
        // After a restart the failed activation has left no licence, so the gate appears again.
        restart()
        waitFor("تفعيل المنظومة")
        assertFalse(LicenseTrialManager.evaluate(context).isLicensed || shows("لوحة المتابعة اليومية"))
    }

    @Test
    fun aSetPinIsAskedBeforeAnythingElse() {
        // commit() writes synchronously, so the PIN is stored before restart reads it; apply()
        // would write in the background.
        context.getSharedPreferences("fenlalor_ui", Context.MODE_PRIVATE).edit()
            .putBoolean("app_pin_enabled", true).putString("app_pin_code", "4321").commit()
        restart()
        waitFor("فتح المنظومة")
        assertFalse(shows("دخول سحابي"))
        // The PIN screen must have exactly one editable field, because onNode fails if several
        // nodes match.
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        rule.onNodeWithText("فتح المنظومة").performClick()
        waitFor("الرقم السري غير صحيح")
        // Replacement clears the wrong "1111", whereas performTextInput would append to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("4321")
        rule.onNodeWithText("فتح المنظومة").performClick()
        waitFor("دخول سحابي")
    }

    @Test
    fun googleSignInReturnIsParsedIntoACloudSession() {
        // A logged-out session that only holds the server URL, so the login screen is up when the
        // link arrives.
        SyncCoordinator.saveSession(context, UserSessionState(baseUrl = deadServer))
        restart()
        val reply = JSONObject().put("ok", true).put("token", "tok-g").put("tenant_id", 7)
            .put("username", "gmail_user").put("display_name", "مستخدم جوجل").put("email", "g@example.com")
        // Encoded URL-safe, with no padding and no line breaks, so it fits unescaped into the
        // query string of the deep link.
        val payload = Base64.encodeToString(reply.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // The launch intent is kept so that the finally block can put it back.
        val launch = rule.activity.intent
        rule.runOnUiThread {
            // The link is delivered as onNewIntent on the UI thread, as a running activity would
            // get it; tenant_id 7 should show up as store number 7.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("fenlalor://auth?payload=$payload")))
        }
        try {
            // The store label for tenant 7 shows that the payload was decoded into a cloud
            // session; the saved session is then checked field by field.
            waitFor("متجر رقم 7")
            val saved = SyncCoordinator.loadSavedSession(context)
            assertTrue(saved.isCloud && saved.tenantId == 7 && saved.token == "tok-g")
            assertEquals("gmail_user", saved.username)
        } finally {
            // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
            rule.runOnUiThread { rule.activity.intent = launch }
        }
    }
}
