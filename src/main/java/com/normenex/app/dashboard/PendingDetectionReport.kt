/*
 * Holds one report's type, domain, score, reasons and detection time under a clientReportId.
 */
package com.normenex.app.dashboard

data class PendingDetectionReport(
    val clientReportId: String,
    val reportType: DetectionReportType,
    val domain: String,
    val claimedOrganization: String?,
    val score: Int,
    val reasons: List<String>,
    val detectedAt: Long,
)
