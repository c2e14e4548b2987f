/*
 * Carries one risk assessment's level, score, headline and detail text, signals, URLs, claimed
 * organization and safe route; Safe Browsing fields default to NOT_CHECKED with no threat types.
 */
package com.normenex.app.risk

data class RiskResult(
    val level: RiskLevel,
    val score: Int,
    val headline: String,
    val detail: String,
    val signals: List<RiskSignal>,
    val urls: List<String>,
    val claimedOrganization: String?,
    val safeRoute: SafeRoute,
    val safeBrowsingVerdict: SafeBrowsingVerdict = SafeBrowsingVerdict.NOT_CHECKED,
    val safeBrowsingThreatTypes: Set<String> = emptySet(),
)
