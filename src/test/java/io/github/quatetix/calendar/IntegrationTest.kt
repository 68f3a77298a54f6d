package io.github.quatetix.calendar

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs that cross the areas built apart: sheets, search, day views and the editor. */
@RunWith(RobolectricTestRunner::class)
class IntegrationTest : ScreenBase() {
    private fun type(field: SemanticsMatcher, text: String) =
        rule.onNode(field).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    private fun bounds(text: String) = rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot

    @Test fun newCalendarTakesEventsFromTheEditor() = launch("date", LocalDate.now()).use {
        tap("Calendars"); see("Install or update Aurora Tasks to show reminders"); tap("New local calendar")
        type(hasTestTag("new-calendar-name"), "Family"); tap("Create"); see("Family"); tap("Done")
        tap("+"); tap("Personal"); miss("Tasks"); tap("Family"); type(hasSetTextAction() and hasText("Title"), "Picnic"); tap("Save")
        rule.waitUntil(5_000) { count("Title") == 0 }; tap("Picnic"); see("Family")
    }

    @Test fun searchOpensAnEventOutsideTheLoadedMonth() {
        event("Regatta", "2027-08-20T14:00", "2027-08-20T16:00")
        launch("date", "2025-03-12").use {
            tap("Search"); type(hasTestTag("search-query"), "regatta"); tap("Regatta")
            see("2027-08-20", "Delete event"); miss("Event not found")
        }
    }

    @Test fun twoDayHourTapOpensTheEditorAtThatHour() = launch("date", "2025-03-12").use {
        view("Two days")
        val hour = bounds(LocalTime.of(13, 0).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)))
        val day = bounds(dateLabel(LocalDate.of(2025, 3, 13)))
        rule.onRoot().performTouchInput { click(Offset(day.center.x, hour.center.y)) }
        see("2025-03-13", "13:00", "14:00")
    }
}
