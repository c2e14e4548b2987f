/*
 * Models the stages of a Safe Browsing check on a destination URL; Unavailable carries a message
 * string when no result exists.
 */
package com.normenex.app

sealed interface SafeBrowsingScanState {
    data object Skipped : SafeBrowsingScanState
    data object WaitingForDestination : SafeBrowsingScanState
    data object Checking : SafeBrowsingScanState
    data object ThreatMatch : SafeBrowsingScanState
    data object NoMatch : SafeBrowsingScanState
    data class Unavailable(val message: String) : SafeBrowsingScanState
}
