/*
 * Holds a fixed set of named Compose colors in one singleton object.
 */
package com.normenex.app

import androidx.compose.ui.graphics.Color

object NormeNexColors {
    /**
     * Each value is ARGB hex with alpha FF, so fully opaque.
     */
    val background = Color(0xFFF5F8F6)
    val ink = Color(0xFF091A27)
    val muted = Color(0xFF657681)
    val line = Color(0xFFE3E9E6)
    val lineStrong = Color(0xFFD3DDD8)
    val mint = Color(0xFF49E1A7)
    val mintSoft = Color(0xFFE8F9F1)
    val greenInk = Color(0xFF087A58)
    val warning = Color(0xFFC97817)
}
