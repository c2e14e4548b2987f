/*
 * Pairs deduplicated base64 hash prefixes with full SHA-256 hashes for one URL.
 */
package com.normenex.app.risk

internal data class SafeBrowsingUrlHashes(
    val hashPrefixes: Set<String>,
    val fullHashes: Set<String>,
)
