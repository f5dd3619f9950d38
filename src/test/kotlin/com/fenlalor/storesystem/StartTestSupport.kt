package com.fenlalor.storesystem

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.util.ReflectionHelpers

/** From the login screen: the local login with its default role, then waits for MainShell's dashboard. */
fun AndroidComposeTestRule<*, MainActivity>.loginLocally() {
    onNodeWithText("محلي بدون نت").performClick()
    onNodeWithText("دخول محلي على قاعدة الموبايل").performScrollTo().performClick()
    waitUntil(10_000) { onAllNodesWithText("لوحة المتابعة اليومية").fetchSemanticsNodes().isNotEmpty() }
}

/** On MainShell: opens the modules tab, searches the module by its title and clicks its tile. */
fun AndroidComposeTestRule<*, MainActivity>.openModule(title: String) {
    onNodeWithText("الأقسام").performClick()
    onNode(hasSetTextAction()).performTextReplacement(title)
    val tile = hasText(title) and hasClickAction() and !hasSetTextAction()
    onNode(hasScrollToIndexAction()).performScrollToNode(tile)
    onNode(tile).performClick()
    waitForIdle()
}

/**
 * Compose keeps the main thread's AndroidUiDispatcher, with the Choreographer it was made with and its
 * "frame already asked for" flags, for the whole test JVM, while Robolectric resets the Choreographer
 * and drops its pending callbacks between tests: a stale one can hold back every later frame, so that
 * Compose never goes idle (robolectric#7055). Before each test it is pointed at this test's Choreographer.
 */
class CurrentChoreographer : TestWatcher() {
    override fun starting(description: Description) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    }
}
