/*
 * A labelled URL offered as a route, together with the source that supplied it.
 */
package com.normenex.app.risk

data class SafeRoute(
    val label: String,
    val url: String,
    val source: String,
)
