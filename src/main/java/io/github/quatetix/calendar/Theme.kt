/*
 * Builds the app's Material 3 color scheme from AuroraTokens, choosing the dark or light set from
 * the system setting. It also maps list color names to fixed colors. AuroraTheme wraps its content
 * in MaterialTheme with the chosen scheme, so composables inside read these colors through
 * MaterialTheme.colorScheme.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on each recomposition, so the scheme follows a system theme
    // change without restarting.
    val colors = if (isSystemInDarkTheme()) {
        // Secondary reuses the accent. All surface container levels collapse onto three tokens:
        // background, surface and elevated. Here surfaceBright is the elevated token, whereas the
        // light scheme uses the plain surface.
        darkColorScheme(
            primary = AuroraTokens.DarkAccent,
            onPrimary = AuroraTokens.DarkOnAccent,
            secondary = AuroraTokens.DarkAccent,
            onSecondary = AuroraTokens.DarkOnAccent,
            secondaryContainer = AuroraTokens.DarkElevated,
            onSecondaryContainer = AuroraTokens.DarkText,
            background = AuroraTokens.DarkBackground,
            onBackground = AuroraTokens.DarkText,
            surface = AuroraTokens.DarkSurface,
            onSurface = AuroraTokens.DarkText,
            surfaceVariant = AuroraTokens.DarkElevated,
            onSurfaceVariant = AuroraTokens.DarkSecondary,
            outline = AuroraTokens.DarkBorder,
            surfaceBright = AuroraTokens.DarkElevated,
            surfaceDim = AuroraTokens.DarkBackground,
            surfaceContainer = AuroraTokens.DarkSurface,
            surfaceContainerHigh = AuroraTokens.DarkElevated,
            surfaceContainerHighest = AuroraTokens.DarkElevated,
            surfaceContainerLow = AuroraTokens.DarkSurface,
            surfaceContainerLowest = AuroraTokens.DarkBackground,
        )
    } else {
        lightColorScheme(
            primary = AuroraTokens.LightAccent,
            onPrimary = AuroraTokens.LightOnAccent,
            secondary = AuroraTokens.LightAccent,
            onSecondary = AuroraTokens.LightOnAccent,
            secondaryContainer = AuroraTokens.LightElevated,
            onSecondaryContainer = AuroraTokens.LightText,
            background = AuroraTokens.LightBackground,
            onBackground = AuroraTokens.LightText,
            surface = AuroraTokens.LightSurface,
            onSurface = AuroraTokens.LightText,
            surfaceVariant = AuroraTokens.LightElevated,
            onSurfaceVariant = AuroraTokens.LightSecondary,
            outline = AuroraTokens.LightBorder,
            surfaceBright = AuroraTokens.LightSurface,
            surfaceDim = AuroraTokens.LightBackground,
            surfaceContainer = AuroraTokens.LightSurface,
            surfaceContainerHigh = AuroraTokens.LightElevated,
            surfaceContainerHighest = AuroraTokens.LightElevated,
            surfaceContainerLow = AuroraTokens.LightSurface,
            surfaceContainerLowest = AuroraTokens.LightBackground,
        )
    }
    // Roles not set above keep the Material 3 defaults for that mode.
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * Matching is exact and case-sensitive. Any other name, including an empty one or "Green", gets
 * the fallback color. Every literal carries 0xFF alpha, so all list colors are fully opaque.
 */
fun listColor(name: String) = when (name) {
    "green" -> Color(0xFF55bd8b)
    "yellow" -> Color(0xFFe8c66a)
    "amber" -> Color(0xFFf0ad5e)
    "brown" -> Color(0xFFbcaa83)
    "coral" -> Color(0xFFf07178)
    "pink" -> Color(0xFFed83ab)
    "magenta" -> Color(0xFFcf86e8)
    "purple" -> Color(0xFFba93e8)
    "sky" -> Color(0xFF72acff)
    "salmon" -> Color(0xFFe8a9a4)
    "neutral" -> Color(0xFF8b9baf)
    else -> Color(0xFF3488f6)
}
