/*
 * Robolectric UI tests that launch MainActivity with onboarding already marked complete and drive
 * the home dashboard through Compose semantics. They seed state through DashboardStore,
 * ProtectionPreferences and DeviceEnrollmentStore, act on nodes found by their Korean text or by
 * their toggle role, and then check both the screen and the stores. Tests that need a server reply
 * wait with waitForText or waitUntilTrue, because those results arrive only after the request
 * completes. Toggle positions matter: the first toggle is the master protection switch, the second
 * is the installed app's switch, and the last is cloud protection.
 */
package com.normenex.app

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.dashboard.DetectionReportType
import com.normenex.app.dashboard.ReportDeliveryState
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.risk.RiskAnalyzer
import com.normenex.app.settings.ProtectionPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Base64
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so each launch goes straight to the dashboard and not to onboarding.
     */
    @Before
    fun onboardingDone() {
        // Called first because several tests below reach the register endpoint or wait for
        // enrollment.
        StandIn.ensureStarted()
        ProtectionPreferences.setOnboardingCompleted(appContext)
    }

    /**
     * The empty compose rule attaches to whichever activity this scenario starts.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Runs the real analyzer on the text and records it as a shared scan, so the dashboard
     * reflects actual scoring.
     */
    private fun record(text: String) =
        DashboardStore.recordAnalysis(appContext, RiskAnalyzer.analyze(text), DashboardStore.SOURCE_SHARED_SCAN)

    private fun events() = DashboardStore.snapshot(appContext).recentEvents

    /**
     * Overlay and safe-route counts are set to 2 and 3 so the "2회" and "3회" labels each match
     * exactly one node, since assertExists fails when more than one node matches.
     */
    @Test
    fun dashboardShowsTheSnapshotsCounts() {
        record("http://192.168.0.1/admin")
        record("https://example.com")
        repeat(2) { DashboardStore.recordOverlayShown(appContext) }
        repeat(3) { DashboardStore.recordSafeRouteOpen(appContext) }
        launch()
        compose.onNodeWithText("이번 주 2건 · 지난주 0건").assertExists()
        // Today's short Korean weekday name must appear, e.g. "월" on a Monday.
        compose.onNodeWithText(LocalDate.now().dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.KOREAN)).assertExists()
        compose.onNodeWithText("1회").assertExists()
        compose.onNodeWithText("2회").assertExists()
        compose.onNodeWithText("3회").assertExists()
        compose.onNodeWithText("위험 가능성이 높은 링크를 감지했어요").assertExists()
    }

    @Test
    fun protectionSwitchesAndAccessButtonsWork() {
        installApp("com.kakao.talk", "카카오톡")
        launch()
        // Index 0 is the master protection switch; turning it off changes the status text to "보호
        // 꺼짐".
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        assertFalse(ProtectionPreferences.isProtectionEnabled(appContext))
        compose.onNodeWithText("보호 꺼짐").assertExists()
        // Index 1 is the switch for the single installed messaging app, so single() also checks
        // that exactly one app is listed.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertFalse(ProtectionPreferences.installedMessagingApps(appContext).single().enabled)
        compose.onNodeWithText("다른 앱 위에 표시 설정 열기").performScrollTo().performClick()
        // Robolectric records the intent instead of opening settings; the test checks that its
        // action is the overlay-permission screen.
        assertEquals(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(appContext as Application).nextStartedActivity.action,
        )
    }

    @Test
    fun cloudProtectionAsksConsentThenEnrollsAndTurnsOn() {
        launch()
        // The cloud switch first shows a consent dialog; enabling waits for enrollment, so the
        // flag is polled.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.onNodeWithText("클라우드 보호를 시작할까요?").assertExists()
        compose.onNodeWithText("동의하고 보호 시작").performClick()
        waitUntilTrue { ProtectionPreferences.isRealtimeCloudProtectionEnabled(appContext) }
        assertTrue(DeviceEnrollmentStore.isEnrolled(appContext))

        // Turning the switch off takes effect without a dialog or a wait.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        assertFalse(ProtectionPreferences.isRealtimeCloudProtectionEnabled(appContext))
    }

    @Test
    fun cloudProtectionFailureShowsItsMessageAndStaysOff() {
        // Another key has already registered this installation id, so the server answers 409.
        val proof = DeviceEnrollmentStore.createRegistrationProof(appContext, "0.17.0-beta", 1L)!!
        registerWithAnotherKey(proof.installationId)
        launch()
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.onNodeWithText("동의하고 보호 시작").performClick()
        compose.waitForText("기기 보안 정보를 만들지 못했어요. 앱을 다시 실행해 주세요.")
        assertFalse(ProtectionPreferences.isRealtimeCloudProtectionEnabled(appContext))
    }

    @Test
    fun registrationCodeConnectsTheDeviceAndDisconnectAsksFirst() {
        launch()
        val field = compose.onNode(hasSetTextAction())
        // The first code fails right away, while the second failure is awaited with waitForText;
        // only the third code connects.
        field.performScrollTo().performTextInput("ABC2345")
        compose.onNodeWithText("코드로 연결").performScrollTo().performClick()
        compose.onNodeWithText("클라우드 연결을 완료하지 못했어요.").assertExists()

        field.performTextClearance()
        field.performTextInput("ZZZZ9999")
        compose.onNodeWithText("코드로 연결").performScrollTo().performClick()
        compose.waitForText("클라우드 연결을 완료하지 못했어요.")
        assertFalse(DeviceEnrollmentStore.isEnrolled(appContext))

        field.performTextClearance()
        field.performTextInput("conn-2345")
        compose.onNodeWithText("코드로 연결").performScrollTo().performClick()
        compose.waitForText("NormeNex 서버에 연결되어 있어요")
        // Disconnecting asks for confirmation, then clears the token and shows the code field
        // again.
        compose.onNodeWithText("이 기기 연결 해제").performScrollTo().performClick()
        compose.onNodeWithText("NormeNex 서버 연결을 해제할까요?").assertExists()
        compose.onNodeWithText("연결 해제").performClick()
        assertFalse(DeviceEnrollmentStore.isEnrolled(appContext))
        compose.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun detectionHistoryDetailAndPhishingReportIsSent() {
        // Exactly one event is recorded, so single() below also checks that reporting added no
        // event.
        record("CJ대한통운 배송 조회 https://cj-logistics-delivery.top/track")
        launch()
        compose.onNodeWithText("전체 보기").performClick()
        compose.onNodeWithText("최근 1건 · 이 기기에만 저장").assertExists()
        compose.onNodeWithText("매우 위험한 링크를 감지했어요").performClick()
        compose.onNodeWithText("탐지 상세").assertExists()
        compose.onNodeWithText("피싱 사이트로 신고").performScrollTo().performClick()
        compose.onNodeWithText("피싱 신고 저장").performClick()
        // Waits for the delivery status text before reading the stored report state.
        compose.waitForText("관리자 서버 전송 완료")
        assertEquals(DetectionReportType.PHISHING, events().single().reportType)
        assertEquals(ReportDeliveryState.SENT, events().single().reportDeliveryState)
    }

    @Test
    fun clearingRecordsEmptiesCountsAndKeepsSettings() {
        record("http://192.168.0.1/admin")
        // Protection is turned off beforehand so the test can prove that clearing records leaves
        // settings untouched.
        ProtectionPreferences.setProtectionEnabled(appContext, false)
        launch()
        compose.onNodeWithText("보호 활동 기록 삭제").performScrollTo().performClick()
        compose.onNodeWithText("보호 활동 기록을 삭제할까요?").assertExists()
        compose.onNodeWithText("삭제").performClick()
        compose.waitForText("이번 주 0건 · 지난주 0건")
        assertEquals(emptyList<Any>(), events())
        assertFalse(ProtectionPreferences.isProtectionEnabled(appContext))
    }

    @Test
    fun pendingReportsAreSentOnResumeAndA401DropsTheEnrollment() {
        // Enrolls first so the report recorded next can be delivered when the activity resumes.
        DeviceEnrollmentClient.ensureAutomaticEnrollment(appContext) { }
        waitUntilTrue { DeviceEnrollmentStore.isEnrolled(appContext) }
        val sent = record("https://cj-logistics-delivery.top/track")
        DashboardStore.recordReport(appContext, sent, DetectionReportType.FALSE_POSITIVE)
        val scenario = launch()
        waitUntilTrue { events().single().reportDeliveryState == ReportDeliveryState.SENT }

        // Replaces the token with one the server does not know; on the next resume the delivery
        // attempt should drop the enrollment.
        DeviceEnrollmentStore.save(appContext, "dev-unknown", "x".repeat(40))
        val pending = record("https://parcel-notice.com/")
        DashboardStore.recordReport(appContext, pending, DetectionReportType.PHISHING)
        // Moving to STARTED and back to RESUMED triggers the on-resume send of pending reports.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntilTrue { !DeviceEnrollmentStore.isEnrolled(appContext) }
        // Once the enrollment is dropped, the new report must stay PENDING and not be marked
        // failed or sent.
        assertEquals(ReportDeliveryState.PENDING, events().first { it.id == pending }.reportDeliveryState)
    }

    private fun registerWithAnotherKey(installationId: String) {
        // A separately generated P-256 key that is not stored, so its registration claims the same
        // installation id with a different key.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            // Uses the same "id\nsignedAt\nversion" layout as createRegistrationProof, with
            // signedAt 1 and version "test" matching the body below.
            update("$installationId\n1\ntest".toByteArray())
            sign()
        }
        val body = JSONObject()
            .put("installationId", installationId)
            .put("publicKey", Base64.getEncoder().encodeToString(pair.public.encoded))
            .put("signature", Base64.getEncoder().encodeToString(signature))
            .put("signedAt", 1L)
            .put("appVersion", "test")
        val connection = URL("https://normenex-api.example/api/v1/devices/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // 201 confirms this key now owns the id before the app tries to register it.
        assertEquals(201, connection.responseCode)
    }
}
