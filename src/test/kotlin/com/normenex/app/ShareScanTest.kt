/*
 * Launches ShareScanActivity with the ACTION_SEND text intent that a share sheet sends, then
 * checks the verdicts on screen, the events recorded in DashboardStore and the intents the
 * activity starts. The tests depend on answers from the API server that StandIn runs. waitForText
 * is used wherever a result arrives after a request. assertExists is used only where the text
 * needs no server answer or comes after a wait that has already passed.
 */
package com.normenex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.risk.SafeBrowsingVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ShareScanTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before every test, but StandIn starts the server process at most once per run and
     * reuses one that is already listening.
     */
    @Before
    fun startStandIn() = StandIn.ensureStarted()

    /**
     * Each call launches a fresh activity with the text in EXTRA_TEXT and type text/plain.
     */
    private fun share(text: String) = ActivityScenario.launch<ShareScanActivity>(
        Intent(appContext, ShareScanActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text),
    )

    @Test
    fun sharedLinksAreAnalyzedRecordedAndLookedUpByHashPrefix() {
        // The text holds a lookalike delivery domain and then the official one, and both links are
        // checked. The first is expected to match a threat and the second not.
        share("CJ대한통운 배송 조회 https://cj-logistics-delivery.top/track 또는 https://www.cjlogistics.com/ko")
        compose.waitForText("Google 위협 정보와 정확히 일치했습니다. 링크를 열지 않는 편이 안전해요.")
        compose.waitForText("Google의 알려진 위협 목록에서는 발견되지 않았어요", substring = true)
        compose.onNodeWithText("2개 링크 검사 완료").assertExists()
        compose.onNodeWithText("링크별 검사 결과").assertExists()

        val events = DashboardStore.snapshot(appContext).recentEvents
        // The events come in the reverse of the links' order in the text, and each domain is
        // paired with the verdict at the same index below.
        assertEquals(listOf("www.cjlogistics.com", "cj-logistics-delivery.top"), events.map { it.detectedDomain })
        assertEquals(
            listOf(SafeBrowsingVerdict.NO_MATCH, SafeBrowsingVerdict.THREAT_MATCH),
            events.map { it.safeBrowsingVerdict },
        )
    }

    @Test
    fun textWithoutLinksShowsTheNoLinkCard() {
        share("내일 3시에 만나요")
        compose.onNodeWithText("공유된 링크를 찾지 못했어요").assertExists()
        // When no link is found, nothing is recorded and the weekly total stays 0.
        assertEquals(0, DashboardStore.snapshot(appContext).weeklyTotal)
    }

    @Test
    fun lookupRefusedByTheServerShowsUnavailableAndDropsTheToken() {
        // This stores an enrollment with a device id and a 40-character token that the server
        // never issued, so the lookup is refused and the stored enrollment must be gone
        // afterwards.
        DeviceEnrollmentStore.save(appContext, "dev-unknown", "x".repeat(40))
        share("https://example.com/notice")
        compose.waitForText("클라우드 보호에 연결하지 못했어요. 다시 검사해 주세요.")
        assertFalse(DeviceEnrollmentStore.isEnrolled(appContext))
    }

    @Test
    fun shortLinkIsResolvedByTheServerAfterConsent() {
        share("택배 https://bit.ly/parcel")
        // A short link is not resolved until the user agrees, so the prompt is checked without
        // waiting.
        compose.onNodeWithText("단축 링크의 목적지를 확인할까요?").assertExists()
        compose.onNodeWithText("동의하고 확인").performClick()
        // The result names the final host and the 2 redirects the server followed.
        compose.waitForText("최종 주소 www.cjlogistics.com · 2회 이동 확인")
        compose.waitForText("Google의 알려진 위협 목록에서는 발견되지 않았어요", substring = true)
        // Only the final domain is recorded, as a single event, not the short-link host.
        assertEquals("www.cjlogistics.com", DashboardStore.snapshot(appContext).recentEvents.single().detectedDomain)
    }

    @Test
    fun shortLinkDeclinedOrRefusedShowsItsMessage() {
        // Declining shows its message at once. The second share of the same link is accepted and
        // then gets the refusal for a destination on an internal or private address.
        share("https://bit.ly/router")
        compose.onNodeWithText("하지 않기").performClick()
        compose.onNodeWithText("최종 목적지를 확인하지 않았어요.").assertExists()

        share("https://bit.ly/router")
        compose.onNodeWithText("동의하고 확인").performClick()
        compose.waitForText("보안을 위해 내부망이나 비공개 주소로 이어지는 링크는 확인하지 않아요.")
    }

    @Test
    fun safeRouteOpensTheOfficialSiteOrToastsWithoutABrowser() {
        share("CJ대한통운 배송 조회 https://cj-logistics-delivery.top/track")
        compose.waitForText("Google 위협 정보와 정확히 일치했습니다. 링크를 열지 않는 편이 안전해요.")
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText("CJ대한통운 공식 배송조회").performScrollTo().performClick()
        val opened = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.cjlogistics.com/ko/tool/parcel/tracking", opened.dataString)

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second click finds no browser and must show the toast.
        shadowOf(appContext as Application).checkActivities(true)
        compose.onNodeWithText("CJ대한통운 공식 배송조회").performClick()
        assertEquals("공식 사이트를 열 브라우저가 없습니다.", ShadowToast.getTextOfLatestToast())
        // Both clicks are counted, including the one that found no browser, which gives 2.
        assertEquals(2, DashboardStore.snapshot(appContext).safeRouteOpens)
    }
}
