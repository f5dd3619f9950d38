/*
 * Runs the HR module of MainActivity under Robolectric, covering employees, attendance, advances
 * and payroll. Data is seeded through StoreErpRepository or entered on the screen, and the
 * repository is read back to confirm what was stored. The helpers wait for text while draining the
 * main looper before they act. The attendance test shifts the JVM default time zone so that
 * check-in is late at whatever hour the test runs, and restores the zone afterwards.
 */
package com.fenlalor.storesystem.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenlalor.storesystem.CurrentChoreographer
import com.fenlalor.storesystem.MainActivity
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.EmployeeItem
import com.fenlalor.storesystem.loginLocally
import com.fenlalor.storesystem.openModule
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HrScreenTest {
    @get:Rule(order = -2) val choreographer = CurrentChoreographer()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val erp = StoreErpRepository(app)

    /**
     * SyncCoordinator is a JVM-wide object, so its foreground loop is stopped before the next test
     * starts.
     */
    @After fun tearDown() = SyncCoordinator.stopForegroundLoop()

    private fun open() { rule.loginLocally(); rule.openModule("الموارد البشرية") }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Waits for the text before clicking, so it can directly follow a screen change.
     */
    private fun click(text: String, sub: Boolean = false) { waitText(text, sub); rule.onNodeWithText(text, substring = sub).performClick() }
    /** A card button lies below Robolectric's small screen until the list is scrolled to it. */
    private fun tap(text: String) { waitText(text); rule.onNodeWithText(text).performScrollTo().performClick() }
    private fun wait(cond: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitText(text: String, sub: Boolean = false) = wait { rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = wait { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun waitToast(text: String) = wait { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Reads the employee back so the returned item is the stored one; single() also fails if any
     * other employee exists.
     */
    private fun employee(start: String = "09:00"): EmployeeItem {
        erp.saveEmployee(EmployeeItem(empName = "سامي", role = "فني", salary = 3000.0, workStartTime = start))
        return erp.getEmployees().single()
    }

    /**
     * A blank name gets a toast. The rename keeps the 3000 salary, and clicking the role filters
     * the list so the employee with another role disappears.
     */
    @Test fun employeesAddedEditedAndFilteredByRole_blankNameRefused() {
        erp.saveEmployee(EmployeeItem(empName = "منى", role = "كاشير"))
        open()
        click("+ موظف جديد")
        click("حفظ")
        waitToast("أدخل اسم الموظف")
        field("اسم الموظف *", "سامي")
        field("الوظيفة", "فني")
        field("الراتب الأساسي", "3000")
        click("حفظ")
        waitGone("حفظ")
        click("سامي")
        field("اسم الموظف *", "سامي علي")
        click("حفظ")
        waitGone("حفظ")
        waitText("سامي علي")
        assertEquals(3000.0, erp.getEmployees().single { it.empName == "سامي علي" }.salary, 0.0)
        // Several nodes can show the role text; the first one is the one clicked to filter.
        rule.onAllNodesWithText("فني")[0].performClick()
        waitGone("منى")
    }

    @Test fun checkInIsLateAndCheckOutClosesTheRow() {
        // Check-in time is the device's local clock: in a zone where it is midday now, a 00:00 start
        // is hours behind whatever hour the test runs at.
        val zone = TimeZone.getDefault()
        // The offset puts local time near noon. At 05:xx UTC it is +7 and at 20:xx UTC it is -8,
        // both giving 12:xx, so a 00:00 start is about 720 minutes late. The offset always stays
        // between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            employee(start = "00:00")
            open()
            tap("حضور")
            waitToast("تسجيل حضور ✓")
            val row = erp.getAttendance().single()
            // The row is late by more than 15 minutes and has no check-out time yet.
            assertTrue(row.isLate && row.lateMinutes > 15 && row.outTime.isBlank())
            tap("انصراف")
            waitToast("تسجيل انصراف ✓")
            assertTrue(erp.getAttendance().single().outTime.isNotBlank())
            // The attendance tab shows the same number of late minutes the row stored.
            click("الحضور")
            waitText("متأخر ${row.lateMinutes} دقيقة")
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Adding before choosing an employee gets a toast. After choosing, a blank amount gets another
     * toast, and 500 is then stored unsettled.
     */
    @Test fun advanceNeedsAnEmployeeAndAnAmount() {
        employee()
        open()
        click("السلف والخصومات")
        click("+ سلفة / خصم / مكافأة")
        waitToast("اختر الموظف أولاً")
        click("سامي")
        click("+ سلفة / خصم / مكافأة")
        click("تسجيل")
        waitToast("أدخل مبلغاً أكبر من الصفر")
        field("المبلغ *", "500")
        click("تسجيل")
        waitText("غير مُسوّاة")
        assertEquals(listOf(500.0), erp.getEmployeeAdvances().map { it.amount })
    }

    /**
     * Net pay is 3000 salary + 200 bonus − 500 pending advance = 2700, and paying the salary marks
     * the advance settled. The payroll tab lists the slip under the employee's name and its month.
     */
    @Test fun payrollSettlesPendingAdvances() {
        val emp = employee()
        erp.addEmployeeAdvance(emp, "سلفة", 500.0, "")
        open()
        tap("صرف راتب")
        field("مكافأة", "200")
        click("صرف")
        waitGone("صرف")
        val slip = erp.getPayrolls().single()
        assertEquals(2700.0, slip.netPay, 0.0)
        assertTrue(erp.getEmployeeAdvances().single().isSettled)
        click("المرتبات")
        waitText("سامي • ${slip.payMonth}")
    }
}
