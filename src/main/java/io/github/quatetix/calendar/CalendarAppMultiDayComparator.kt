/*
 * Orders multi-day events before single-day ones by comparing the two flags in swapped argument
 * order.
 */
package io.github.quatetix.calendar

import kotlin.comparisons.compareValues

class CalendarAppMultiDayComparator : Comparator<EventItem> {
    override fun compare(item: EventItem, other: EventItem): Int {
        return compareValues(other.multiDay, item.multiDay)
    }
}
