package com.normenex.app

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB; the leading FF keeps every color fully opaque.
 */
object NormeNexColors {
    val Background = Color(0xFFF5F8F6)
    val Ink = Color(0xFF091A27)
    val Muted = Color(0xFF657681)
    val Line = Color(0xFFE3E9E6)
    val LineStrong = Color(0xFFD3DDD8)
    val Mint = Color(0xFF49E1A7)
    val MintSoft = Color(0xFFE8F9F1)
    val GreenInk = Color(0xFF087A58)
    val Warning = Color(0xFFC97817)
}
