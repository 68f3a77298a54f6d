/*
 * Falls back to ascending start order only when the primary comparator returns zero; any nonzero
 * primary result is returned unchanged.
 */
package io.github.quatetix.calendar

import kotlin.comparisons.compareValues

class AgendaStartComparator(
    private val primary: Comparator<EventItem>,
) : Comparator<EventItem> {
    override fun compare(item: EventItem, other: EventItem): Int {
        return primary.compare(item, other).takeIf { it != 0 } ?: compareValues(item.start, other.start)
    }
}
