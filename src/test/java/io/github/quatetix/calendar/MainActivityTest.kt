/*
 * Checks the first screen of a fresh MainActivity: the current month's name, the Today and
 * Calendars controls, and the "No events" empty state.
 */
package io.github.quatetix.calendar

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import io.github.quatetix.stubs.host.Host
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { Host.setUp() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTodaysMonth() {
        // The month must appear in its full form in the default locale, for example "March".
        rule.onNodeWithText(LocalDate.now().month.getDisplayName(TextStyle.FULL, Locale.getDefault())).assertExists()
        rule.onNodeWithText("Today").assertExists()
        rule.onNodeWithText("Calendars").assertExists()
        rule.onNodeWithText("No events").assertExists()
    }
}
