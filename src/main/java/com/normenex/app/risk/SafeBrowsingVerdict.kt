/*
 * Summary states for a link's safety check, including never having been checked.
 */
package com.normenex.app.risk

enum class SafeBrowsingVerdict {
    NOT_CHECKED,
    NO_MATCH,
    THREAT_MATCH,
    UNAVAILABLE,
}
