package com.normenex.app

import com.normenex.app.risk.RiskResult

/**
 * Private, so only code in this file can construct or read these items.
 */
private data class SharedScanItem(
    val key: String,
    val result: RiskResult,
    val shortUrl: String?,
    val resolutionState: ShortLinkResolutionState,
    val safeBrowsingState: SafeBrowsingScanState,
    val eventId: String?,
)
