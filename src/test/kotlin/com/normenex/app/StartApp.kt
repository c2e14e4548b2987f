package com.normenex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (README), not a test: under Robolectric, the Android host here, it launches
 * MainActivity as the launcher does, or with -Dshare="text" shares that text to ShareScanActivity,
 * and prints the texts on screen once the cloud checks are done.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIn.ensureStarted()
        val shared = System.getProperty("share")
        if (shared == null) {
            ActivityScenario.launch(MainActivity::class.java)
        } else {
            ActivityScenario.launch<ShareScanActivity>(
                Intent(Intent.ACTION_SEND).setClass(appContext, ShareScanActivity::class.java)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared),
            )
            compose.waitForScreen { compose.onAllNodesWithText("확인 중", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        println("---- ${if (shared == null) "MainActivity" else "ShareScanActivity"} ----")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
