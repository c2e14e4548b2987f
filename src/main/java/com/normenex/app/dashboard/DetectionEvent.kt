/*
 * Describes one scored detection with its risk level, reasons and verdict, plus nullable fields
 * for a report's type, save time, delivery state and server id.
 */
package com.normenex.app.dashboard

import com.normenex.app.risk.RiskLevel
import com.normenex.app.risk.SafeBrowsingVerdict

data class DetectionEvent(
    val id: String,
    val timeLabel: String,
    val title: String,
    val sourceLabel: String,
    val level: RiskLevel,
    val score: Int,
    val detectedDomain: String?,
    val claimedOrganization: String?,
    val reasons: List<String>,
    val safeBrowsingVerdict: SafeBrowsingVerdict,
    val reportType: DetectionReportType?,
    val reportSavedAt: Long?,
    val reportDeliveryState: ReportDeliveryState?,
    val serverReportId: String?,
)
