/*
 * Immutable row describing one messaging app and whether it is protected.
 */
package com.normenex.app.settings

data class ProtectedApp(
    val packageName: String,
    val label: String,
    val enabled: Boolean
)
