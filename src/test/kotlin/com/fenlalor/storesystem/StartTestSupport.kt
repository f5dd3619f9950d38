package com.fenlalor.storesystem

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
