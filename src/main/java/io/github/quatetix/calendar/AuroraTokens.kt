/*
 * Holds a fixed ARGB palette for dark and light themes, each giving the same eight roles:
 * background, surface, elevated, accent, text, secondary, border and on-accent.
 */
package io.github.quatetix.calendar

import androidx.compose.ui.graphics.Color

object AuroraTokens {
    val DarkBackground = Color(0xFF0B1424)
    val DarkSurface = Color(0xFF111E32)
    val DarkElevated = Color(0xFF18263B)
    val DarkAccent = Color(0xFF3488F6)
    val DarkText = Color(0xFFF2F6FC)
    val DarkSecondary = Color(0xFF9CAEC5)
    val DarkBorder = Color(0xFF30435E)
    /**
     * Same value as DarkBackground.
     */
    val DarkOnAccent = Color(0xFF0B1424)
    val LightBackground = Color(0xFFF2F6FC)
    val LightSurface = Color(0xFFFFFFFF)
    val LightElevated = Color(0xFFE5ECF6)
    val LightAccent = Color(0xFF155CB3)
    val LightText = Color(0xFF152238)
    val LightSecondary = Color(0xFF495D77)
    val LightBorder = Color(0xFFBDCADD)
    val LightOnAccent = Color(0xFFFFFFFF)
}
