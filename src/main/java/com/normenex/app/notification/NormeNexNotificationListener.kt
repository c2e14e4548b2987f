/*
 * Watches notifications from protected apps, pulls out their visible text and runs a local risk
 * analysis when that text contains URLs. Each notification key is recorded on the dashboard once,
 * and its event id is kept so a later cloud verdict can update the same entry. A non-clear result
 * is cached under the key and package, and an optional cloud lookup refines it afterwards. When
 * the user taps a notification, its cached result is shown in an overlay. If the tap comes while a
 * lookup is still pending, it is remembered so that a threat verdict can show the overlay then.
 */
package com.normenex.app.notification

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.normenex.app.dashboard.DashboardStore
import com.normenex.app.overlay.MagicIslandOverlay
import com.normenex.app.risk.RiskAnalyzer
import com.normenex.app.risk.RiskCache
import com.normenex.app.risk.RiskLevel
import com.normenex.app.risk.RiskResult
import com.normenex.app.risk.SafeBrowsingClient
import com.normenex.app.risk.SafeBrowsingUrlResult
import com.normenex.app.risk.SafeBrowsingVerdict
import com.normenex.app.settings.ProtectionPreferences

class NormeNexNotificationListener : NotificationListenerService() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keys already recorded on the dashboard. A key is removed when its notification is removed,
     * so a key in this set means the notification is still posted.
     */
    private val countedNotificationKeys = mutableSetOf<String>()
    /**
     * Maps a notification key to its dashboard event id. An entry stays while a cloud lookup is
     * pending, even after the notification is gone.
     */
    private val notificationEventIds = mutableMapOf<String, String>()
    /**
     * Keys with a cloud lookup in flight. Because add returns false for a key already here, a
     * reposted notification does not start a second lookup.
     */
    private val pendingCloudKeys = mutableSetOf<String>()
    /**
     * Keys tapped before their cloud lookup finished.
     */
    private val clickedAwaitingCloud = mutableSetOf<String>()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Skips this app's own notifications and ongoing ones.
        if (sbn.packageName == packageName || sbn.isOngoing) {
            return
        }
        if (!ProtectionPreferences.isPackageProtected(applicationContext, sbn.packageName)) {
            return
        }

        val text = extractNotificationText(sbn.notification)
        if (text.isBlank()) {
            return
        }

        val localResult = RiskAnalyzer.analyze(text)
        if (localResult.urls.isEmpty()) {
            return
        }

        // On a repost with the same key, add returns false and the stored id is reused. If that
        // key was evicted, the id is null and the dashboard update is skipped.
        val eventId = if (countedNotificationKeys.add(sbn.key)) {
            // Keep the tracked keys bounded by evicting the oldest one.
            if (countedNotificationKeys.size > 500) {
                // mutableSetOf keeps insertion order, so adding the 501st key evicts the earliest
                // one added.
                val oldest = countedNotificationKeys.first()
                countedNotificationKeys.remove(oldest)
                notificationEventIds.remove(oldest)
            }
            DashboardStore.recordAnalysis(applicationContext, localResult, sbn.packageName).also { id ->
                notificationEventIds[sbn.key] = id
            }
        } else {
            notificationEventIds[sbn.key]
        }

        // Clear results are not cached, so tapping such a notification shows nothing unless the
        // cloud verdict later changes it.
        if (localResult.level != RiskLevel.CLEAR) {
            cacheRisk(sbn, localResult)
        }

        if (ProtectionPreferences.isRealtimeCloudProtectionEnabled(applicationContext) && pendingCloudKeys.add(sbn.key)) {
            lookupKnownThreats(sbn, eventId, localResult)
        }
    }

    override fun onNotificationRemoved(
        sbn: StatusBarNotification,
        rankingMap: RankingMap,
        reason: Int
    ) {
        // Frees the key so that a repost of the notification is counted again.
        countedNotificationKeys.remove(sbn.key)
        if (reason != REASON_CLICK) {
            clickedAwaitingCloud.remove(sbn.key)
            RiskCache.take(sbn.key, sbn.packageName)
            // Keeps the event id while a lookup is pending; the callback removes it once it sees
            // the key is no longer counted.
            if (sbn.key !in pendingCloudKeys) {
                notificationEventIds.remove(sbn.key)
            }
            return
        }

        val cached = RiskCache.take(sbn.key, sbn.packageName)
        if (cached == null) {
            // No cached result, but a lookup is running: remember the tap so a threat match can
            // still show the overlay.
            if (sbn.key in pendingCloudKeys) {
                clickedAwaitingCloud.add(sbn.key)
            } else {
                notificationEventIds.remove(sbn.key)
            }
            return
        }

        // The cached result shows now, and a later threat verdict shows the overlay again with the
        // updated result. Without a pending lookup nothing needs the event id any more.
        if (sbn.key in pendingCloudKeys) {
            clickedAwaitingCloud.add(sbn.key)
        } else {
            notificationEventIds.remove(sbn.key)
        }
        showOverlay(cached)
    }

    override fun onListenerDisconnected() {
        requestRebind(ComponentName(this, NormeNexNotificationListener::class.java))
    }

    private fun extractNotificationText(notification: Notification): String {
        val extras = notification.extras
        val parts = mutableListOf<String?>()
        parts.add(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        parts.add(extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        parts.add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString())
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { line ->
            parts.add(line?.toString())
        }
        // Null parts are skipped and duplicates dropped, so big text equal to the short text
        // appears only once. If no part is present, the result is empty and the caller stops.
        return parts.filterNotNull().distinct().joinToString("\n")
    }

    private fun lookupKnownThreats(
        sbn: StatusBarNotification,
        eventId: String?,
        localResult: RiskResult
    ) {
        // Only the first ten URLs are sent.
        SafeBrowsingClient.lookup(applicationContext, localResult.urls.take(10)) { urlResults ->
            val threatTypes = urlResults.values
                .filterIsInstance<SafeBrowsingUrlResult.ThreatMatch>()
                .flatMap { it.threatTypes }
                .toSet()

            // A clean verdict needs every URL to be reported as no match.
            val updated = when {
                threatTypes.isNotEmpty() -> RiskAnalyzer.applySafeBrowsingThreat(localResult, threatTypes)
                // This check must come before the all() check, because all() is true on an empty
                // map and would wrongly yield a no-match verdict.
                urlResults.isEmpty() -> RiskAnalyzer.applySafeBrowsingUnavailable(localResult)
                urlResults.values.all { it == SafeBrowsingUrlResult.NoMatch } -> {
                    RiskAnalyzer.applySafeBrowsingNoMatch(localResult)
                }
                else -> RiskAnalyzer.applySafeBrowsingUnavailable(localResult)
            }

            eventId?.let { DashboardStore.updateAnalysis(applicationContext, it, updated) }
            pendingCloudKeys.remove(sbn.key)

            when {
                // remove both tests for a waiting tap and clears it. A threat shows after 120 ms,
                // not the default 900.
                updated.safeBrowsingVerdict == SafeBrowsingVerdict.THREAT_MATCH &&
                    clickedAwaitingCloud.remove(sbn.key) -> {
                    showOverlay(updated, 120)
                }
                // Re-caches the refined result only while the notification is still posted, so a
                // later tap shows it. Otherwise any waiting tap is dropped.
                updated.level != RiskLevel.CLEAR && sbn.key in countedNotificationKeys -> {
                    cacheRisk(sbn, updated)
                }
                else -> clickedAwaitingCloud.remove(sbn.key)
            }
            // Once the notification is gone, nothing needs the event id any more.
            if (sbn.key !in countedNotificationKeys) {
                notificationEventIds.remove(sbn.key)
            }
        }
    }

    private fun cacheRisk(sbn: StatusBarNotification, result: RiskResult) {
        RiskCache.put(sbn.key, sbn.packageName, result)
    }

    private fun showOverlay(result: RiskResult, delayMs: Long = 900) {
        // Posts to the main looper, so the overlay is shown on the main thread after the delay.
        handler.postDelayed({
            MagicIslandOverlay.show(applicationContext, result)
        }, delayMs)
    }
}
