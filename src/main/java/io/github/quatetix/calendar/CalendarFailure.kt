/*
 * An IllegalStateException that also carries a kind string beside its message.
 */
package io.github.quatetix.calendar

class CalendarFailure(
    val kind: String,
    message: String,
) : IllegalStateException(message)
