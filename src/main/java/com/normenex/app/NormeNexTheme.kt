/*
 * Provides the app's light Material 3 color scheme, mapped from NormeNexColors, and a rounded mint
 * box used as the app mark.
 */
package com.normenex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun NormeNexTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built here; roles not set keep their lightColorScheme defaults, and
    // error uses the warning color.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = NormeNexColors.greenInk,
            onPrimary = Color.White,
            secondary = NormeNexColors.mint,
            onSecondary = NormeNexColors.ink,
            background = NormeNexColors.background,
            onBackground = NormeNexColors.ink,
            surface = Color.White,
            onSurface = NormeNexColors.ink,
            onSurfaceVariant = NormeNexColors.muted,
            outline = NormeNexColors.lineStrong,
            error = NormeNexColors.warning,
        ),
        content = content,
    )
}

/**
 * The app's mark: a placeholder of one solid mint shape, sized by the caller.
 */
@Composable
fun ShieldMark(modifier: Modifier = Modifier) {
    // RoundedCornerShape(30) takes a percentage, so the corners are 30% of the shorter side, about
    // 9.6dp at a size of 32dp.
    Box(modifier.background(NormeNexColors.mint, RoundedCornerShape(30)))
}
