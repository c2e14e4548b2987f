/*
 * Bundles per-day counts, weekly and previous-week totals, risk and overlay tallies, and recent
 * events into one value.
 */
package com.normenex.app.dashboard

data class DashboardSnapshot(
    val dailyDetections: List<DailyDetection>,
    val weeklyTotal: Int,
    val previousWeekTotal: Int,
    val highRiskCount: Int,
    val overlayShownCount: Int,
    val safeRouteOpens: Int,
    val recentEvents: List<DetectionEvent>,
)
