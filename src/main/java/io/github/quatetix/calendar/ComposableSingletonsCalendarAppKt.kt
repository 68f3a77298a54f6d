package io.github.quatetix.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal component of the calendar surface that preserves a stable function instance across recompositions.
 */
object `ComposableSingletons$CalendarAppKt` {
    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$741858859`: @Composable (RowScope.() -> Unit) = {
        Text("View")
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$1382525105`: @Composable (RowScope.() -> Unit) = {
        Text("\u2315", fontSize = 26.sp)
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$1950447514`: @Composable (RowScope.() -> Unit) = {
        Text("+", fontSize = 30.sp)
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$-1123188113`: @Composable (RowScope.() -> Unit) = {
        Text("\u2039", fontSize = 26.sp)
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$334058406`: @Composable (RowScope.() -> Unit) = {
        Text("\u203a", fontSize = 26.sp)
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$-1843843222`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No events",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$-1120898105`: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$166658042`: @Composable (RowScope.() -> Unit) = {
        Text("OK")
    }


    /**
     * Internal component of the calendar surface that preserves a stable function instance across recompositions.
     */
    internal val `lambda$-1725150765`: @Composable () -> Unit = {
        Text("Event unavailable")
    }

}
