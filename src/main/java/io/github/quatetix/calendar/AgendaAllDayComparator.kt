/*
 * Breaks ties left by the primary comparator by putting all-day events first: swapping the
 * arguments reverses Boolean order, so true sorts before false.
 */
package io.github.quatetix.calendar

import kotlin.comparisons.compareValues

class AgendaAllDayComparator(
    private val primary: Comparator<EventItem>,
) : Comparator<EventItem> {
    override fun compare(item: EventItem, other: EventItem): Int {
        return primary.compare(item, other).takeIf { it != 0 } ?: compareValues(other.allDay, item.allDay)
    }
}
