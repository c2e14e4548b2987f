/*
 * Drives MainActivity's first-launch onboarding under Robolectric, from the intro through the two
 * permission-settings buttons and the protected-apps step to the cloud step and the home screen.
 * Launched intents are read back from the application's shadow, and the protection flags are read
 * from ProtectionPreferences after each step.
 */
package com.normenex.app

import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.normenex.app.settings.ProtectionPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchStepsThroughAccessAppsAndCloudToTheHomeScreen() {
        // The package is installed before launch so that the apps step lists one messaging app.
        installApp("com.kakao.talk", "카카오톡")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("누르기 전에 한 번 더", substring = true).assertExists()
        compose.onNodeWithText("시작하기").performClick()

        compose.onNodeWithText("알림 접근 설정 열기").performClick()
        // nextStartedActivity returns the oldest recorded launch and removes it, so each button's
        // intent is checked right after its click.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(appContext as android.app.Application).nextStartedActivity.action)
        compose.onNodeWithText("다른 앱 위에 표시 설정 열기").performClick()
        val overlay = shadowOf(appContext as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay intent must point at this app's own package URI.
        assertEquals("package:com.normenex.app", overlay.dataString)
        compose.onNodeWithText("다음").performClick()

        compose.onNodeWithText("카카오톡").assertExists()
        assertTrue(ProtectionPreferences.isPackageProtected(appContext, "com.kakao.talk"))
        // onNode expects exactly one match, so this step may show only one toggle; clicking it
        // clears the flag.
        compose.onNode(isToggleable()).performClick()
        assertFalse(ProtectionPreferences.isPackageProtected(appContext, "com.kakao.talk"))
        compose.onNodeWithText("다음").performClick()

        compose.onNodeWithText("동의하고 클라우드 보호 켜기").assertExists()
        // Pressing done without the cloud-consent button still marks onboarding complete.
        compose.onNodeWithText("완료").performClick()
        assertTrue(ProtectionPreferences.isOnboardingCompleted(appContext))
        compose.onNodeWithText("보호 설정").assertExists()
    }
}
