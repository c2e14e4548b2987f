/*
 * Outcomes of a URL safety lookup: no match, a match carrying its threat type names, or one of
 * several reasons no verdict was obtained.
 */
package com.normenex.app.risk

sealed interface SafeBrowsingUrlResult {
    data object NoMatch : SafeBrowsingUrlResult
    data class ThreatMatch(val threatTypes: Set<String>) : SafeBrowsingUrlResult
    data object RateLimited : SafeBrowsingUrlResult
    data object Unavailable : SafeBrowsingUrlResult
    data object ServerNotConfigured : SafeBrowsingUrlResult
    data object ServerNotConnected : SafeBrowsingUrlResult
}
