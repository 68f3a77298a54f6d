/*
 * Turns a model's cancelSync call into a no-argument function value.
 */
package io.github.quatetix.calendar

private class CancelSyncAction(private val model: CalendarModel) : () -> Unit {
    override fun invoke() = model.cancelSync()
}
