package io.github.quatetix.calendar

import androidx.compose.runtime.MutableState

/**
 * Each call forwards the same captured states to back.
 */
private class AccountsBackAction(
    private val model: CalendarModel,
    private val adding: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val close: () -> Unit
) : () -> Unit {
    override fun invoke() = back(model, adding, password, close)
}
