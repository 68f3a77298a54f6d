package io.github.quatetix.calendar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.WeekFields
import java.util.Locale

// Falls back to a default blue when the string is not a parsable color.
fun color(value: String) = runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(Color(0xFF72ACFF))
// Blends the event color toward black or white until it reaches a 4.5:1 contrast ratio
// against the event's tinted background.
@Composable
fun eventInk(value: String): Color {
    val raw = color(value)
    val fill = raw.copy(alpha = 0.23f).compositeOver(MaterialTheme.colorScheme.background)
    // Standard contrast ratio, always between 1 and 21.
    fun ratio(foreground: Color) =
        (maxOf(foreground.luminance(), fill.luminance()) + 0.05f) / (minOf(foreground.luminance(), fill.luminance()) + 0.05f)
    // Tries 21 mixes in 5% steps, keeping as much event color as passes. Fills above 0.4 luminance
    // darken, others lighten; if no mix passes, pure black or white is used.
    return (0..20).map { lerp(raw, if (fill.luminance() > 0.4f) Color.Black else Color.White, it / 20f) }
        .firstOrNull { ratio(it) >= 4.5f } ?: if (fill.luminance() > 0.4f) Color.Black else Color.White
}
fun firstDay(): DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
/**
 * Steps back 0–6 days to the locale's first weekday; the +7 keeps the difference non-negative.
 * Wednesday (3) with Monday (1) first gives (3 - 1 + 7) % 7 = 2 days back.
 */
fun weekStart(date: LocalDate): LocalDate = date.minusDays(((date.dayOfWeek.value - firstDay().value + 7) % 7).toLong())
fun dateLabel(date: LocalDate): String = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
fun timeLabel(date: ZonedDateTime): String = date.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
@Composable
fun Pill(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FilledTonalButton(onClick, modifier = modifier.heightIn(min = 48.dp), shape = CircleShape, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
        Text(label, fontSize = 17.sp)
    }
}
