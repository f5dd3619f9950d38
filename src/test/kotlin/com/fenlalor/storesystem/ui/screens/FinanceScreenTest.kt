/*
 * Drives MainActivity's finance screen from start to finish under Robolectric. Each test logs in
 * locally, opens the module tile, and acts through Compose semantics nodes. It then checks the
 * result twice: on screen, and through StoreRepository or StoreErpRepository built on the same
 * activity. open() must run before any screen action. waitFor and scrollTo poll for up to five
 * seconds because saves and list refreshes appear only after the click. tearDown stops
 * SyncCoordinator's foreground loop and empties RecordingPrintManager.jobs, so no state carries
 * into the next test.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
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
import org.robolectric.annotation.Config

/** Each job of the finance screen from the start: local login, the tile, then the screen. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class, RecordingPrintManager::class])
class FinanceScreenTest {
    /**
     * Order -2 is lower than the compose rule's default of -1, so JUnit applies this rule outside
     * it: it is set up before MainActivity launches and torn down after the activity is gone.
     */
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    /**
     * Dispatchers.Main is handed to the rule as the coroutine context its Compose effects run in.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Lazy because rule.activity exists only once the rule has launched the activity; building the
     * repository while the test class is constructed would come too early.
     */
    private val repo by lazy { StoreRepository(rule.activity) }
    private val erp by lazy { StoreErpRepository(rule.activity) }

    @After fun tearDown() {
        SyncCoordinator.stopForegroundLoop()
        RecordingPrintManager.jobs.clear() // the print stand-in's list outlives the test
    }

    private fun open() {
        rule.loginLocally()
        rule.openModule("الخزنة والمصروفات")
    }

    /**
     * waitUntil throws after 5000 ms if no node with this text ever appears, which fails the test;
     * it checks only that such a node exists, not that it is on screen.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the screen's list can be scrolled to a row showing this text. */
    private fun scrollTo(text: String) = rule.waitUntil(5_000) {
        // performScrollToNode throws while there is no scrollable node or no matching row yet;
        // runCatching turns that into false so waitUntil retries instead of failing at once.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Opens the manual movement dialog, picks the movement type by its label, types the amount and
     * saves.
     */
    private fun safeMovement(type: String, amount: String) {
        rule.onNodeWithText("+ إيداع/سحب").performClick()
        rule.onNodeWithText(type).performClick()
        rule.onNodeWithText("المبلغ *").performTextInput(amount)
        rule.onNodeWithText("حفظ").performClick()
    }

    @Test
    fun withdrawalIsSavedAsTypedAndTakenFromTheBalance() {
        open()
        safeMovement("إيداع", "1000")
        // The deposit is shown signed and with a thousands separator, so 1000 appears as "+1,000".
        waitFor("+1,000")
        safeMovement("سحب", "300")
        waitFor("-300")
        // 1000 deposited minus 300 withdrawn leaves a balance of 700.
        waitFor("700")
        // The assertion relies on getSafeTransactions giving the latest movement first.
        val withdrawal = repo.getSafeTransactions().first()
        assertEquals("سحب" to 300.0, withdrawal.transType to withdrawal.amount)
    }

    @Test
    fun zeroAmountIsRefused() {
        open()
        safeMovement("إيداع", "0")
        // The dialog's title is still present, so a zero amount kept the dialog open rather than
        // saving.
        rule.onNodeWithText("حركة خزنة يدوية").assertExists()
        assertTrue(repo.getSafeTransactions().isEmpty())
    }

    @Test
    fun expenseIsListedAndTakenFromTheSafe() {
        open()
        rule.onNodeWithText("المصروفات").performClick()
        rule.onNodeWithText("+ مصروف جديد").performClick()
        // Replacement rather than input, so any text already in the field is dropped before
        // "إيجار" goes in.
        rule.onNodeWithText("بند المصروف *").performTextReplacement("إيجار")
        rule.onNodeWithText("المبلغ *").performTextInput("150")
        rule.onNodeWithText("حفظ").performClick()
        waitFor("إيجار")
        waitFor("-150")
        assertEquals(150.0, repo.getExpenses().single().amount, 0.0)
    }

    @Test
    fun deletedRowLeavesTheList() {
        open()
        // Added through the repository, not the UI, so the screen must pick up the new row on its
        // own.
        repo.addSafeTransaction("إيداع", "عام", 40.0, "")
        waitFor("+40")
        // The row's clickable node is found as a sibling of its "+40" text; the test expects one
        // click on it to remove the row with no confirmation step.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("+40"))).performClick()
        waitFor("لا توجد حركات في الخزنة")
        assertTrue(repo.getSafeTransactions().isEmpty())
    }

    @Test
    fun shiftOpensClosesAndPrintsItsZReport() {
        open()
        // With 500 in the safe and no sales, the shift should open with 500, close with 500 and
        // show a difference of 0.
        repo.addSafeTransaction("إيداع", "عام", 500.0, "")
        waitFor("500")
        rule.onNodeWithText("الورديات والتقفيل").performClick()
        rule.onNodeWithText("فتح وردية").performClick()
        waitFor("إغلاق الوردية (Z)")
        rule.onNodeWithText("إغلاق الوردية (Z)").performClick()
        waitFor("فتح وردية")
        scrollTo("كاش: 0 • محافظ: 0 • فيزا: 0 • آجل: 0")
        val shift = erp.getShifts().single()
        assertEquals(listOf(500.0, 500.0, 0.0), listOf(shift.startCash, shift.endCash, shift.difference))
        rule.onNodeWithContentDescription("طباعة Z-Report").performClick()
        // Lets the print call finish before RecordingPrintManager.jobs is read.
        rule.waitForIdle()
        // Each recorded job is a pair of the job name and the document passed to print.
        val (job, doc) = RecordingPrintManager.jobs.last()
        assertEquals("Z-Report_${shift.id}", job)
        assertTrue((doc as LoadingWebView.Doc).html!!.contains("Z-Report"))
    }

    @Test
    fun dailyClosingSavesTheCountedNotesAndShowsInTheLog() {
        open()
        rule.onNodeWithText("الورديات والتقفيل").performClick()
        rule.onNodeWithText("تقفيل بالدرج").performClick()
        // Five notes of 200 count as 1000 cash; with 300 from the machine, the actual total is
        // 1,300, against an expected 0 because the safe is empty.
        rule.onNodeWithText("فئة 200 ج").performTextInput("5")
        rule.onNodeWithText("الماكينة/البنك").performTextReplacement("300")
        rule.onNodeWithText("ترحيل التقفيل").performClick()
        scrollTo("الفعلي: 1,300 • المتوقع: 0")
        val closing = erp.getDailyClosings().single()
        assertEquals(listOf(0.0, 1000.0, 300.0), listOf(closing.safeAmount, closing.cashAmount, closing.machineAmount))
    }

    @Test
    fun clearingTheSafeTableEmptiesIt() {
        open()
        repo.addSafeTransaction("إيداع", "عام", 40.0, "")
        waitFor("+40")
        // The clear button is the one beside "+ إيداع/سحب" with an icon and no text.
        val unlabelled = !hasText("", substring = true) and !hasContentDescription("", substring = true)
        rule.onNode(hasClickAction() and unlabelled and hasAnySibling(hasText("+ إيداع/سحب"))).performClick()
        // The clear button only opens a confirmation; this second click confirms it.
        rule.onNodeWithText("تفريغ الجدول").performClick()
        waitFor("لا توجد حركات في الخزنة")
        assertTrue(repo.getSafeTransactions().isEmpty())
    }
}
