/*
 * Converts widget size options into a layout. sizes pulls the candidate dp sizes out of the
 * options bundle. For one size, layout chooses between an expanded and a compact header and works
 * out how many rows fit. Every height comes from layoutLine, which measures real font metrics, so
 * results follow the user's text scale as well as the widget size.
 */
package io.github.quatetix.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import kotlin.math.abs
import kotlin.math.ceil

object WidgetSizing {
    fun layout(context: Context, size: SizeF): WidgetLayout {
        // Row height is a bold 16sp line plus a 14sp line plus 8dp, at least 44dp, plus a 4dp gap;
        // for example, lines of 19 and 17dp give max(44, 44) + 4 = 48.
        val rowHeight = maxOf(
            layoutLine(context, 16f, bold = true) + layoutLine(context, 14f) + 8f,
            44f
        ) + 4f
        val multi = maxOf(layoutLine(context, 36f), layoutLine(context, 16f, bold = true)) + 6f
        // If the widget cannot fit the expanded header, the 20dp margin and one row, it falls back
        // to a single expanded row.
        if (size.height < multi + 20f + rowHeight) return WidgetLayout(true, 1, true)
        val compact = layoutLine(context, 44f) + layoutLine(context, 16f, bold = true) + 8f
        val compactRows = ((size.height - 20f - compact) / rowHeight).toInt()
        val multiRows = ((size.height - 20f - multi) / rowHeight).toInt()
        // Example: at 200x200dp, with headers of 49dp (expanded) and 79dp (compact) and 48dp rows,
        // compactRows is 101/48 = 2 and multiRows is 131/48 = 2, so the compact header is kept
        // with 2 rows; any width of 240dp or more expands.
        val expanded = size.width >= 240f || compactRows < 1 || (compactRows < 2 && multiRows >= 2)
        return WidgetLayout(
            expanded,
            (((size.height - 20f - if (expanded) multi else compact) / rowHeight).toInt()).coerceIn(1, 4)
        )
    }

    fun sizes(options: Bundle): List<SizeF> =
        (if (Build.VERSION.SDK_INT >= 33) options.getParcelableArrayList(
            AppWidgetManager.OPTION_APPWIDGET_SIZES,
            SizeF::class.java
        ) else @Suppress("DEPRECATION") options.getParcelableArrayList<SizeF>(
            AppWidgetManager.OPTION_APPWIDGET_SIZES
        )).orEmpty().filter {
            // The abs checks reject NaN and infinite values, and only sizes from 1 to 4096dp pass;
            // duplicates are then dropped and at most 16 are kept.
            abs(it.width) <= Float.MAX_VALUE && abs(it.height) <= Float.MAX_VALUE &&
                it.width in 1f..4096f && it.height in 1f..4096f
        }.distinct().take(16).ifEmpty {
            // With no usable sizes, it falls back to the min/max keys and builds a narrow-tall
            // size and a wide-short size, which distinct collapses into one when they are equal.
            val minW = options.sizesDp(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 190)
            val minH = options.sizesDp(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            val maxW = options.sizesDp(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minW).coerceAtLeast(minW)
            val maxH = options.sizesDp(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minH).coerceAtLeast(minH)
            listOf(SizeF(minW.toFloat(), maxH.toFloat()), SizeF(maxW.toFloat(), minH.toFloat())).distinct()
        }

    /**
     * Zero or negative values use the fallback, and larger values are capped at 4096.
     */
    private fun Bundle.sizesDp(key: String, fallback: Int): Int =
        getInt(key, fallback).takeIf { it > 0 }?.coerceAtMost(4096) ?: fallback

    // Height in dp of one text line at the given sp size.
    private fun layoutLine(context: Context, sp: Float, bold: Boolean = false): Float {
        val density = context.resources.displayMetrics
        val paint = Paint().apply {
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, density)
        }
        val metrics = paint.fontMetricsInt
        // Ascent is negative, so descent minus ascent is the pixel height; dividing by density and
        // rounding up gives whole dp.
        return ceil((metrics.descent - metrics.ascent) / density.density).toFloat()
    }
}
