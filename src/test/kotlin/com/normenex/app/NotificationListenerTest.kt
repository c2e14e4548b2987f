/*
 * Robolectric tests that feed built StatusBarNotifications into a real
 * NormeNexNotificationListener service and check what it records and shows. post delivers a
 * notification from a chosen package, and remove delivers its removal with a reason and then idles
 * the main looper for one second. Overlays are counted from the shadow window manager's attached
 * views, and recorded events come from DashboardStore snapshots. Each test starts with an empty
 * risk cache, one protected messaging app installed and overlay permission granted.
 */
package com.normenex.app

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.notification.NormeNexNotificationListener
import com.normenex.app.reporting.DeviceEnrollmentClient
import com.normenex.app.reporting.DeviceEnrollmentStore
import com.normenex.app.risk.RiskCache
import com.normenex.app.risk.SafeBrowsingVerdict
import com.normenex.app.settings.ProtectionPreferences
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class NotificationListenerTest {
    /**
     * The service is created once per test instance, and every post and remove goes to it.
     */
    private val listener = Robolectric.setupService(NormeNexNotificationListener::class.java)
    private val overlays get() =
        Shadow.extract<ShadowWindowManagerImpl>(appContext.getSystemService(Context.WINDOW_SERVICE)).views

    @Before
    fun protectedAppWithOverlayAccess() {
        // Clears cached verdicts so each test analyzes the URL again.
        RiskCache.clear()
        installApp("com.kakao.talk", "카카오톡")
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun post(packageName: String, text: String, id: Int = 1): StatusBarNotification {
        val notification = Notification.Builder(appContext, "chat")
            .setContentTitle("택배 안내")
            .setContentText(text)
            .build()
        val sbn = StatusBarNotification(
            packageName, packageName, id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis(),
        )
        listener.onNotificationPosted(sbn)
        return sbn
    }

    private fun remove(sbn: StatusBarNotification, reason: Int) {
        listener.onNotificationRemoved(sbn, NotificationListenerService.RankingMap(arrayOf()), reason)
        // Idling for one second runs work that the removal queued on the main looper, but not the
        // 8-second overlay auto-removal, so a shown badge is still attached when counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun tappingARiskyNotificationShowsTheOverlayAndCountsIt() {
        val sbn = post("com.kakao.talk", "CJ대한통운 배송 조회 https://cj-logistics-delivery.top/track")
        assertEquals("cj-logistics-delivery.top", DashboardStore.snapshot(appContext).recentEvents.single().detectedDomain)
        // Only a click reason should lead to the overlay; the event is recorded already at post
        // time.
        remove(sbn, NotificationListenerService.REASON_CLICK)
        assertEquals(1, overlays.size)
        assertEquals(1, DashboardStore.snapshot(appContext).overlayShownCount)
    }

    @Test
    fun noOverlayWithoutAClickOrWithoutOverlayAccess() {
        // Distinct ids keep the two notifications separate; the first is cancelled instead of
        // clicked.
        remove(post("com.kakao.talk", "https://cj-logistics-delivery.top/track", id = 1), NotificationListenerService.REASON_CANCEL)
        // With permission revoked, the clicked notification reaches show, which returns before
        // adding a view or counting.
        ShadowSettings.setCanDrawOverlays(false)
        remove(post("com.kakao.talk", "https://cj-logistics-delivery.top/track", id = 2), NotificationListenerService.REASON_CLICK)
        assertEquals(0, overlays.size)
        assertEquals(0, DashboardStore.snapshot(appContext).overlayShownCount)
    }

    @Test
    fun unprotectedAppsAreIgnored() {
        // One package is installed but switched off, and the other was never installed; neither
        // may record an event.
        ProtectionPreferences.setAppEnabled(appContext, "com.kakao.talk", false)
        post("com.kakao.talk", "https://cj-logistics-delivery.top/track")
        post("com.example.chat", "https://cj-logistics-delivery.top/track")
        assertEquals(emptyList<Any>(), DashboardStore.snapshot(appContext).recentEvents)
    }

    @Test
    fun withCloudProtectionTheLinkIsLookedUp() {
        StandIn.ensureStarted()
        // Cloud lookup needs an enrolled device as well as the setting, so enrollment completes
        // before the flag is set.
        DeviceEnrollmentClient.ensureAutomaticEnrollment(appContext) { }
        waitUntilTrue { DeviceEnrollmentStore.isEnrolled(appContext) }
        ProtectionPreferences.setRealtimeCloudProtectionEnabled(appContext, true)
        post("com.kakao.talk", "배송지 확인 https://parcel-notice.com/a")
        // The verdict arrives after the lookup request finishes, so the test polls until the
        // single recorded event carries it.
        waitUntilTrue {
            DashboardStore.snapshot(appContext).recentEvents.single().safeBrowsingVerdict == SafeBrowsingVerdict.THREAT_MATCH
        }
    }
}
