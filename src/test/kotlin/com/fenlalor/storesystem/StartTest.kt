package com.fenlalor.storesystem

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val context: Context get() = rule.activity.applicationContext
    // Nothing listens there, so cloud calls fail at once.
    private val deadServer = "http://127.0.0.1:9"

    @After fun stopSync() = SyncCoordinator.stopForegroundLoop()

    private fun restart() = rule.activityRule.scenario.recreate()
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    @Test
    fun freshInstallInItsTrialReachesTheLoginScreen() {
        assertTrue(LicenseTrialManager.evaluate(context).isTrialActive)
        rule.onNodeWithText("دخول سحابي").assertExists()
        assertTrue(shows("تجربة مجانية (3 أيام)"))
    }

    /** The start command of the README: prints the login screen, then the dashboard after a local login. */
    @Test
    fun localLoginReachesTheDashboard() {
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        rule.loginLocally()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        assertTrue(shows("مبيعات اليوم") && shows("عمل محلي على هذا الجهاز"))
        val saved = SyncCoordinator.loadSavedSession(context)
        assertTrue(saved.isLoggedIn && !saved.isCloud)
        assertEquals("admin", saved.role)
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        rule.loginLocally()
        rule.onNodeWithContentDescription("تسجيل الخروج").performClick()
        rule.onNodeWithText("خروج").performClick()
        waitFor("دخول سحابي")
        assertFalse(SyncCoordinator.loadSavedSession(context).isLoggedIn)
    }
}
