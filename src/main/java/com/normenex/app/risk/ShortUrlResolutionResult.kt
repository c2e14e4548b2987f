/*
 * Represents the outcome of resolving a shortened link as a sealed set: one case carrying the
 * final URL, its domain and redirect count, and payload-free singleton objects for every other
 * outcome.
 */
package com.normenex.app.risk

/**
 * Domain type for short URL resolution results.
 */
sealed interface ShortUrlResolutionResult {
    /**
     * An exhaustive when over this interface must cover this class and every object below, or else
     * add an else branch.
     */
    data class Resolved(
        val finalUrl: String,
        val finalDomain: String,
        val redirectCount: Int
    ) : ShortUrlResolutionResult

    data object Unsupported : ShortUrlResolutionResult
    data object BlockedDestination : ShortUrlResolutionResult
    data object NoHttpRedirect : ShortUrlResolutionResult
    data object RedirectLoop : ShortUrlResolutionResult
    data object TooManyRedirects : ShortUrlResolutionResult
    data object DnsFailure : ShortUrlResolutionResult
    data object TimedOut : ShortUrlResolutionResult
    data object NetworkError : ShortUrlResolutionResult
    data object RateLimited : ShortUrlResolutionResult
    data object UnableToResolve : ShortUrlResolutionResult
    data object ServerNotConnected : ShortUrlResolutionResult
}
