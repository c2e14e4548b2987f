/*
 * Holds an institution's names, aliases, official domains, safe route and verification evidence.
 */
package com.normenex.app.risk

data class InstitutionProfile(
    val id: String,
    val name: String,
    val category: String,
    val aliases: Set<String>,
    val officialDomains: Set<String>,
    val safeRoute: SafeRoute,
    val evidenceUrl: String,
    val verifiedAt: String,
)
