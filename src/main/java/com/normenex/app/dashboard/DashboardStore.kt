/*
 * Keeps a dashboard of link-risk analyses in the app's private SharedPreferences. It stores a JSON
 * list of recent events alongside per-day counters and two lifetime counters. Each method that
 * changes an event reads the whole list, edits one entry by id, writes the list back and then
 * broadcasts ACTION_UPDATED to this app's own package so screens can rebuild from snapshot. A
 * report passes through three steps: recordReport marks an event PENDING, pendingReports lists
 * unsent reports that have a domain, and markReportDelivered stores the server id and marks the
 * event SENT. Every access goes through prefs(), which wipes the store while its schema version is
 * below SCHEMA_VERSION.
 */
package com.normenex.app.dashboard

import android.content.Context
import android.content.Intent
import com.normenex.app.risk.RiskLevel
import com.normenex.app.risk.RiskResult
import com.normenex.app.risk.SafeBrowsingVerdict
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

object DashboardStore {
    /**
     * Used as the sourcePackage of shared-scan events: findRecentSharedAnalysis matches on it and
     * toUiEvent gives it a fixed label instead of looking up an app name.
     */
    const val SOURCE_SHARED_SCAN = "__normenex_shared_scan__"

    private const val PREFS_NAME = "normenex_dashboard"
    /**
     * Only recordAnalysis trims the list to the newest 100 events; the daily counters live under
     * their own keys, so trimming does not lower past counts.
     */
    private const val MAX_RECENT_EVENTS = 100
    /**
     * Raising this makes the next prefs() call erase all stored events and counters.
     */
    private const val SCHEMA_VERSION = 2
    private const val KEY_SCHEMA_VERSION = "schema_version"
    private const val KEY_RECENT_EVENTS = "recent_events"
    private const val KEY_OVERLAY_SHOWN = "overlay_shown"
    private const val KEY_SAFE_ROUTE_OPENS = "safe_route_opens"
    const val ACTION_UPDATED = "com.normenex.app.DASHBOARD_UPDATED"

    @Synchronized
    fun recordAnalysis(context: Context, result: RiskResult, sourcePackage: String): String {
        val prefs = prefs(context)
        val today = LocalDate.now()
        val id = UUID.randomUUID().toString()
        val events = readEvents(prefs.getString(KEY_RECENT_EVENTS, null)).toMutableList()
        // Inserting at index 0 keeps the list newest first, so firstOrNull lookups such as
        // findRecentSharedAnalysis return the latest match.
        events.add(
            0,
            StoredEvent(
                id = id,
                timestamp = System.currentTimeMillis(),
                level = result.level,
                score = result.score,
                sourcePackage = sourcePackage,
                detectedDomain = result.urls.mapNotNull(::sanitizedHost).firstOrNull(),
                claimedOrganization = result.claimedOrganization,
                reasons = result.signals.filter { it.score > 0 }.take(3).map { it.label },
                safeBrowsingVerdict = result.safeBrowsingVerdict,
                reportType = null,
                reportSavedAt = null,
                reportDeliveryState = null,
                serverReportId = null
            )
        )
        // Both counters use the local date at call time: every recorded analysis adds one to
        // today's total, and the block below adds one to today's high-risk count.
        prefs.edit()
            .putInt(dailyKey(today), prefs.getInt(dailyKey(today), 0) + 1)
            .putString(KEY_RECENT_EVENTS, encodeEvents(events.take(MAX_RECENT_EVENTS)))
            .apply {
                // This apply is Kotlin's scope function on the editor, not Editor.apply; only HIGH
                // and CRITICAL count as high risk.
                if (result.level == RiskLevel.HIGH || result.level == RiskLevel.CRITICAL) {
                    putInt(highRiskKey(today), prefs.getInt(highRiskKey(today), 0) + 1)
                }
            }
            .apply()
        // The broadcast comes after apply(), which updates the in-memory preferences at once, so a
        // receiver calling snapshot sees the new event.
        notifyUpdated(context)
        // The returned id is the handle that updateAnalysis, recordReport and markReportDelivered
        // use later.
        return id
    }

    @Synchronized
    fun updateAnalysis(context: Context, eventId: String, result: RiskResult): Boolean {
        val prefs = prefs(context)
        val events = readEvents(prefs.getString(KEY_RECENT_EVENTS, null)).toMutableList()
        val index = events.indexOfFirst { it.id == eventId }
        if (index < 0) return false
        val existing = events[index]
        val wasHighRisk = existing.level == RiskLevel.HIGH || existing.level == RiskLevel.CRITICAL
        val isHighRisk = result.level == RiskLevel.HIGH || result.level == RiskLevel.CRITICAL
        events[index] = existing.copy(
            level = result.level,
            score = result.score,
            detectedDomain = result.urls.mapNotNull(::sanitizedHost).firstOrNull(),
            claimedOrganization = result.claimedOrganization,
            reasons = result.signals.filter { it.score > 0 }.take(3).map { it.label },
            safeBrowsingVerdict = result.safeBrowsingVerdict
        )
        val editor = prefs.edit()
            .putString(KEY_RECENT_EVENTS, encodeEvents(events))
        // Move the event's high-risk count on its original day when the classification changes
        if (wasHighRisk != isHighRisk) {
            // Example: an event saved late yesterday as HIGH and now CLEAR lowers yesterday's
            // high-risk count by one, never below zero.
            val date = Instant.ofEpochMilli(existing.timestamp).atZone(ZoneId.systemDefault()).toLocalDate()
            val key = highRiskKey(date)
            editor.putInt(key, (prefs.getInt(key, 0) + if (isHighRisk) 1 else -1).coerceAtLeast(0))
        }
        editor.apply()
        notifyUpdated(context)
        return true
    }

    @Synchronized
    fun findRecentSharedAnalysis(context: Context, result: RiskResult): String? {
        // A result without a usable host never matches, so the caller gets null.
        val detectedDomain = result.urls.mapNotNull(::sanitizedHost).firstOrNull() ?: return null
        // The window is five minutes: an event stored at 12:00:00 still matches at 12:05:00 but
        // not later, and events that already carry a report are skipped.
        val cutoff = System.currentTimeMillis() - 5 * 60_000L
        return readEvents(prefs(context).getString(KEY_RECENT_EVENTS, null))
            .firstOrNull { event ->
                event.sourcePackage == SOURCE_SHARED_SCAN &&
                    event.detectedDomain == detectedDomain &&
                    event.timestamp >= cutoff &&
                    event.reportType == null
            }
            ?.id
    }

    @Synchronized
    fun recordReport(context: Context, eventId: String, reportType: DetectionReportType): Boolean {
        val prefs = prefs(context)
        val events = readEvents(prefs.getString(KEY_RECENT_EVENTS, null)).toMutableList()
        val index = events.indexOfFirst { it.id == eventId }
        if (index < 0) return false
        events[index] = events[index].copy(
            reportType = reportType,
            reportSavedAt = System.currentTimeMillis(),
            reportDeliveryState = ReportDeliveryState.PENDING,
            serverReportId = null
        )
        prefs.edit().putString(KEY_RECENT_EVENTS, encodeEvents(events)).apply()
        notifyUpdated(context)
        return true
    }

    @Synchronized
    fun pendingReports(context: Context): List<PendingDetectionReport> {
        // Includes every reported event whose state is not SENT, including a null state from an
        // unreadable value; reported events without a detected domain are left out and never
        // listed.
        return readEvents(prefs(context).getString(KEY_RECENT_EVENTS, null))
            .mapNotNull { event ->
                val type = event.reportType ?: return@mapNotNull null
                val domain = event.detectedDomain ?: return@mapNotNull null
                if (event.reportDeliveryState == ReportDeliveryState.SENT) return@mapNotNull null
                PendingDetectionReport(
                    clientReportId = event.id,
                    reportType = type,
                    domain = domain,
                    claimedOrganization = event.claimedOrganization,
                    score = event.score,
                    reasons = event.reasons,
                    detectedAt = event.timestamp
                )
            }
    }

    @Synchronized
    fun markReportDelivered(context: Context, eventId: String, serverReportId: String) {
        val prefs = prefs(context)
        val events = readEvents(prefs.getString(KEY_RECENT_EVENTS, null)).toMutableList()
        val index = events.indexOfFirst { it.id == eventId }
        if (index < 0) return
        events[index] = events[index].copy(
            reportDeliveryState = ReportDeliveryState.SENT,
            serverReportId = serverReportId
        )
        prefs.edit().putString(KEY_RECENT_EVENTS, encodeEvents(events)).apply()
        notifyUpdated(context)
    }

    /**
     * These two counters are lifetime totals, not per day; only clear() or a schema reset sets
     * them back to zero.
     */
    fun recordOverlayShown(context: Context) = increment(context, KEY_OVERLAY_SHOWN)

    fun recordSafeRouteOpen(context: Context) = increment(context, KEY_SAFE_ROUTE_OPENS)

    @Synchronized
    fun clear(context: Context) {
        // Writing the schema version back after clearing keeps prefs() from treating the emptied
        // store as outdated.
        prefs(context).edit().clear().putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        notifyUpdated(context)
    }

    /**
     * last7 runs from six days ago up to today, oldest first, and previous7 covers the seven days
     * before that; weekday labels always use Korean short names, whatever the device locale. The
     * high-risk count covers only the last seven days.
     */
    fun snapshot(context: Context): DashboardSnapshot {
        val prefs = prefs(context)
        val today = LocalDate.now()
        val last7 = (6 downTo 0).map { today.minusDays(it.toLong()) }
        val previous7 = (13 downTo 7).map { today.minusDays(it.toLong()) }
        val daily = last7.map { date ->
            DailyDetection(
                label = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.KOREAN),
                count = prefs.getInt(dailyKey(date), 0)
            )
        }
        val events = readEvents(prefs.getString(KEY_RECENT_EVENTS, null)).map { stored ->
            stored.toUiEvent(context)
        }
        return DashboardSnapshot(
            dailyDetections = daily,
            weeklyTotal = daily.sumOf { it.count },
            previousWeekTotal = previous7.sumOf { prefs.getInt(dailyKey(it), 0) },
            highRiskCount = last7.sumOf { prefs.getInt(highRiskKey(it), 0) },
            overlayShownCount = prefs.getInt(KEY_OVERLAY_SHOWN, 0),
            safeRouteOpens = prefs.getInt(KEY_SAFE_ROUTE_OPENS, 0),
            recentEvents = events
        )
    }

    /**
     * Reads the value and then writes it without synchronization.
     */
    private fun increment(context: Context, key: String) {
        val prefs = prefs(context)
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
        notifyUpdated(context)
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private fun notifyUpdated(context: Context) {
        context.sendBroadcast(
            Intent(ACTION_UPDATED).setPackage(context.packageName)
        )
    }

    /**
     * The key holds the ISO yyyy-MM-dd form of the local date, so a change of time zone can move
     * later analyses onto a different day's key.
     */
    private fun dailyKey(date: LocalDate) = "analysis_$date"

    private fun highRiskKey(date: LocalDate) = "high_risk_$date"

    // Data stored under an older schema is discarded
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).apply {
        // A store without a version reads as 0 and is wiped too; the wipe also removes every
        // counter.
        if (getInt(KEY_SCHEMA_VERSION, 0) < SCHEMA_VERSION) {
            edit().clear().putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION).apply()
        }
    }

    /**
     * A null domain or organization is written as an empty string, and readEvents turns blank
     * values back into null; null report fields are left out of the JSON.
     */
    private fun encodeEvents(events: List<StoredEvent>): String = JSONArray().apply {
        events.forEach { event ->
            put(
                JSONObject()
                    .put("id", event.id)
                    .put("timestamp", event.timestamp)
                    .put("level", event.level.name)
                    .put("score", event.score)
                    .put("sourcePackage", event.sourcePackage)
                    .put("detectedDomain", event.detectedDomain.orEmpty())
                    .put("claimedOrganization", event.claimedOrganization.orEmpty())
                    .put("safeBrowsingVerdict", event.safeBrowsingVerdict.name)
                    .put("reasons", JSONArray(event.reasons))
                    .apply {
                        event.reportType?.let { put("reportType", it.name) }
                        event.reportSavedAt?.let { put("reportSavedAt", it) }
                        event.reportDeliveryState?.let { put("reportDeliveryState", it.name) }
                        event.serverReportId?.let { put("serverReportId", it) }
                    }
            )
        }
    }.toString()

    /**
     * Any exception, such as malformed JSON or a missing or unknown timestamp, level or score,
     * makes the whole result an empty list, so the next write stores only what its caller adds.
     */
    private fun readEvents(raw: String?): List<StoredEvent> = runCatching {
        val array = JSONArray(raw ?: "[]")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val timestamp = item.getLong("timestamp")
                val sourcePackage = item.optString("sourcePackage", "")
                val reasonsJson = item.optJSONArray("reasons")
                val reasons = if (reasonsJson != null) {
                    buildList {
                        for (reasonIndex in 0 until reasonsJson.length()) {
                            // Blank or non-string reasons are dropped.
                            reasonsJson.optString(reasonIndex)
                                .takeIf { it.isNotBlank() }
                                ?.let(::add)
                        }
                    }
                } else {
                    emptyList()
                }
                // An unknown verdict name becomes NOT_CHECKED, and an unknown report type or
                // delivery state becomes null instead of failing the list; a reportSavedAt of zero
                // or less reads as null.
                add(
                    StoredEvent(
                        // Events saved without an id get a stable synthetic one
                        id = item.optString("id").ifBlank { "legacy-$timestamp-${sourcePackage.hashCode()}" },
                        timestamp = timestamp,
                        level = RiskLevel.valueOf(item.getString("level")),
                        score = item.getInt("score"),
                        sourcePackage = sourcePackage,
                        detectedDomain = item.optString("detectedDomain").takeIf { it.isNotBlank() },
                        claimedOrganization = item.optString("claimedOrganization").takeIf { it.isNotBlank() },
                        reasons = reasons,
                        safeBrowsingVerdict = item.optString("safeBrowsingVerdict")
                            .takeIf { it.isNotBlank() }
                            ?.let { runCatching { SafeBrowsingVerdict.valueOf(it) }.getOrNull() }
                            ?: SafeBrowsingVerdict.NOT_CHECKED,
                        reportType = item.optString("reportType")
                            .takeIf { it.isNotBlank() }
                            ?.let { runCatching { DetectionReportType.valueOf(it) }.getOrNull() },
                        reportSavedAt = item.optLong("reportSavedAt").takeIf { it > 0L },
                        reportDeliveryState = item.optString("reportDeliveryState")
                            .takeIf { it.isNotBlank() }
                            ?.let { runCatching { ReportDeliveryState.valueOf(it) }.getOrNull() },
                        serverReportId = item.optString("serverReportId").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Builds display text from the device's current zone: today or yesterday get fixed words,
     * other days show month.day, and the time is 24-hour and zero-padded, for example 9:05 becomes
     * 09:05.
     */
    private fun StoredEvent.toUiEvent(context: Context): DetectionEvent {
        val zoned = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
        val today = LocalDate.now()
        val date = zoned.toLocalDate()
        val dateLabel = when (date) {
            today -> "오늘"
            today.minusDays(1) -> "어제"
            else -> "${zoned.monthValue}.${zoned.dayOfMonth}"
        }
        val title = when (level) {
            RiskLevel.CRITICAL -> "매우 위험한 링크를 감지했어요"
            RiskLevel.HIGH -> "위험 가능성이 높은 링크를 감지했어요"
            RiskLevel.CAUTION -> "확인이 필요한 링크를 분석했어요"
            RiskLevel.CLEAR -> "위험 신호를 찾지 못했어요"
        }
        val source = if (sourcePackage == SOURCE_SHARED_SCAN) {
            "공유 검사"
        } else {
            // If the package cannot be resolved, for example because it was uninstalled or is not
            // visible, a generic message-app label is used.
            runCatching {
                val appInfo = context.packageManager.getApplicationInfo(sourcePackage, 0)
                context.packageManager.getApplicationLabel(appInfo).toString()
            }.getOrDefault("메시지 앱")
        }
        return DetectionEvent(
            id = id,
            timeLabel = "$dateLabel · ${"%02d:%02d".format(zoned.hour, zoned.minute)}",
            title = title,
            sourceLabel = source,
            level = level,
            score = score,
            detectedDomain = detectedDomain,
            claimedOrganization = claimedOrganization,
            reasons = reasons,
            safeBrowsingVerdict = safeBrowsingVerdict,
            reportType = reportType,
            reportSavedAt = reportSavedAt,
            reportDeliveryState = reportDeliveryState,
            serverReportId = serverReportId
        )
    }

    // Lower-cased host without user info, port or trailing dots
    private fun sanitizedHost(url: String): String? = runCatching {
        // A URL that URI cannot parse makes runCatching return null; a string without a scheme
        // such as example.com/path has no authority and also yields null.
        val uri = URI(url)
        val authority = uri.rawAuthority?.substringAfterLast('@')
        // uri.host is null when the authority is not a valid server host, for example one
        // containing an underscore. Then user info and port are stripped by hand:
        // user@my_host:8080 gives my_host, while [::1]:80 keeps [::1].
        val host = uri.host ?: authority?.let { candidate ->
            if (candidate.startsWith("[")) candidate.substringBefore(']') + "]" else candidate.substringBefore(':')
        }
        // For example, Example.COM. becomes example.com.
        host?.lowercase(Locale.ROOT)?.trimEnd('.')?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Persisted form of one analysis; the four report fields stay null until recordReport sets
     * them.
     */
    private data class StoredEvent(
        val id: String,
        val timestamp: Long,
        val level: RiskLevel,
        val score: Int,
        val sourcePackage: String,
        val detectedDomain: String?,
        val claimedOrganization: String?,
        val reasons: List<String>,
        val safeBrowsingVerdict: SafeBrowsingVerdict,
        val reportType: DetectionReportType?,
        val reportSavedAt: Long?,
        val reportDeliveryState: ReportDeliveryState?,
        val serverReportId: String?
    )
}
