package com.normenex.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/**
 * Starts the API stand-in (stubs/NormeNexApiStandIn.java) once per test run, as its own process
 * with the same host and trust settings as the tests; a stand-in already listening is used as is.
 */
object StandIn {
    /** One-time registration codes the stand-in is started with. */
    val CODES = listOf("HOME2345", "CONN2345")

    fun ensureStarted() {
        if (System.getProperty("normenex.standin") != null || listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java,
            "-Djdk.net.hosts.file=stubs/hosts",
            "-Djavax.net.ssl.trustStore=target/standin/standin.p12",
            "-Djavax.net.ssl.trustStorePassword=standin-pass",
            "-Djavax.net.ssl.trustStoreType=PKCS12",
            "-cp", "target/standin/json.jar",
            "stubs/NormeNexApiStandIn.java", "target/standin/standin.p12", "standin-pass", *CODES.toTypedArray(),
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        check(generateSequence { output.readLine() }.any { it == "listening" }) { "the API stand-in did not start" }
        Thread({ output.forEachLine { } }, "standin-output").apply { isDaemon = true }.start()
        System.setProperty("normenex.standin", "started")
    }

    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Installs a package in Robolectric's package manager, as a messaging app would be. */
fun installApp(packageName: String, label: String) {
    shadowOf(appContext.packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
}

/** Waits until [text] is on screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitForScreen {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits until the screen meets [condition]. The clock is stepped by hand, as progress indicators
 * animate forever and an auto-advancing clock never gets idle while a request is under way;
 * snapshot changes made by callbacks are applied here, as Compose's own notifier stays with the
 * first test of the run.
 */
fun ComposeTestRule.waitForScreen(condition: () -> Boolean) {
    mainClock.autoAdvance = false
    waitUntilTrue {
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeBy(100)
        condition()
    }
    mainClock.autoAdvance = true
}

/** Waits, letting the main looper run, until [condition] holds. */
fun waitUntilTrue(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
