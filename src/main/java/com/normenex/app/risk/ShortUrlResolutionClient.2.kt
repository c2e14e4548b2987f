package com.normenex.app.risk

/**
 * Null or unrecognised reasons fall back to UnableToResolve, and invalid_url and
 * unsupported_shortener both become Unsupported, so callers cannot tell those two apart.
 */
fun mapShortUrlResolutionFailure(reason: String?): ShortUrlResolutionResult {
    return when (reason) {
        "invalid_url",
        "unsupported_shortener" -> ShortUrlResolutionResult.Unsupported
        "blocked_destination" -> ShortUrlResolutionResult.BlockedDestination
        "no_http_redirect" -> ShortUrlResolutionResult.NoHttpRedirect
        "redirect_loop" -> ShortUrlResolutionResult.RedirectLoop
        "too_many_redirects" -> ShortUrlResolutionResult.TooManyRedirects
        "dns_failure" -> ShortUrlResolutionResult.DnsFailure
        "timeout" -> ShortUrlResolutionResult.TimedOut
        "network_error" -> ShortUrlResolutionResult.NetworkError
        else -> ShortUrlResolutionResult.UnableToResolve
    }
}
