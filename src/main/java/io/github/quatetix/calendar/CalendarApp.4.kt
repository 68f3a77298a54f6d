package io.github.quatetix.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

// Lays out a year as four rows of three months, each month showing its
// name and a six-week grid of days.
@Composable
private fun YearView(date: LocalDate, select: (LocalDate) -> Unit) {
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        for (i in 0..3) {
            item {
                Row(Modifier.fillMaxWidth().padding(bottom = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    for (j in 0..2) {
                        // Row i and column j map to month i*3+j+1, so i=2, j=1 gives August; each
                        // month is anchored on its 1st.
                        val month = LocalDate.of(date.year, i*3+j+1, 1)
                        // Tapping anywhere in a month passes that month's 1st to select.
                        Column(Modifier.weight(1f).clickable { select(month) }) {
                            // The month name is highlighted only when both the month and the shown
                            // year match today, so other years show no highlight.
                            Text(month.month.getDisplayName(TextStyle.SHORT, Locale.getDefault()), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = if (month.month == LocalDate.now().month && date.year == LocalDate.now().year) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(bottom = 10.dp))
                            val start = weekStart(month)
                            for (w in 0..5) Row(Modifier.fillMaxWidth()) {
                                for (d in 0..6) {
                                    // Offsets run 0..41 from weekStart(month), giving 42 cells in
                                    // six rows of seven.
                                    val day = start.plusDays(w*7L+d)
                                    val sameMonth = day.month == month.month
                                    val today = day == LocalDate.now()
                                    // Days outside the month still take their weighted cell but
                                    // show empty text, so all grids keep the same column
                                    // positions.
                                    Text(if (sameMonth) day.dayOfMonth.toString() else "", Modifier.weight(1f).height(19.dp).background(if (today) Color(0xFF1765BF) else Color.Transparent, CircleShape), color = if (today) Color.White else MaterialTheme.colorScheme.onBackground, fontSize = 9.sp, textAlign = TextAlign.Center)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
