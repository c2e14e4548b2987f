/*
 * Models short-link resolution states as a sealed set, so an exhaustive when must handle every
 * case.
 */
package com.normenex.app

internal sealed interface ShortLinkResolutionState {
    data object NotRequired : ShortLinkResolutionState

    data object AwaitingConsent : ShortLinkResolutionState

    data object Resolving : ShortLinkResolutionState

    data object Declined : ShortLinkResolutionState

    /**
     * Only Resolved and Failed carry data; the other states are singleton objects.
     */
    data class Resolved(
        val finalDomain: String,
        val redirectCount: Int,
    ) : ShortLinkResolutionState

    data class Failed(
        val message: String,
    ) : ShortLinkResolutionState
}
