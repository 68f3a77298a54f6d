package io.github.quatetix.calendar

import androidx.compose.runtime.Composable
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage

@Composable
fun CalendarSettings(model: CalendarModel, close: () -> Unit, openAccounts: () -> Unit, openWeather: () -> Unit) {
    SettingsPage("Settings", close) {
        SettingsGroup("Calendar") {
            SettingsLink("Accounts & sync", model.syncState.message, openAccounts)
            SettingsLink("Overview weather", "City, units and forecast", openWeather)
        }
    }
}
