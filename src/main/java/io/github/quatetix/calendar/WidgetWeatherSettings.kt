/*
 * Renders a Compose settings page for the widget's weather module. It lets the user pick a city by
 * search or by device location, switch the temperature unit, force a forecast refresh, or turn
 * weather off. Each action runs in the composition's coroutine scope and sets busy, which disables
 * the other controls. Store and network work runs on the IO dispatcher; afterwards the saved state
 * is reread and the widget is redrawn. Failures become an on-screen message, while coroutine
 * cancellation is rethrown so the work stops when the page leaves composition.
 */
package io.github.quatetix.calendar

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import io.github.quatetix.shared.settings.AuroraTextAction
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WidgetWeatherSettings(close: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Holds a default WidgetWeatherState until the LaunchedEffect load finishes, so the first frames
  // show defaults rather than saved values.
  var state by remember { mutableStateOf(WidgetWeatherState()) }
  // Only the query text survives recreation through rememberSaveable; results, busy and message
  // reset to empty, false and blank.
  var search by rememberSaveable { mutableStateOf("") }
  var results by remember { mutableStateOf(emptyList<WeatherCity>()) }
  var busy by remember { mutableStateOf(false) }
  var message by remember { mutableStateOf("") }
  // Keyed on Unit, so the saved state is loaded once per entry into composition and not on each
  // recomposition.
  LaunchedEffect(Unit) { state = withContext(Dispatchers.IO) { loadSavedWeatherState(context) } }
  // Stores the chosen city (or null to turn weather off), then refreshes the forecast for a real city.
  suspend fun saveSelection(city: WeatherCity?) {
    withContext(Dispatchers.IO) { WidgetWeatherStore.select(context, city) }
    state = withContext(Dispatchers.IO) { WidgetWeatherStore.read(context) }
    results = emptyList()
    search = ""
    // The scheduler is reconciled and the widget redrawn before any network refresh, so the widget
    // shows the new choice, or weather off, even if the refresh below throws.
    WidgetWeatherScheduler.reconcile(context, true)
    UpcomingWidget.updateAll(context)
    // Only a real city triggers a download. The reread after the refresh picks up whatever
    // snapshot or error the refresh stored.
    if (city != null) {
      withContext(Dispatchers.IO) { WidgetWeatherRefresh.refresh(context) }
      state = withContext(Dispatchers.IO) { WidgetWeatherStore.read(context) }
      UpcomingWidget.updateAll(context)
    }
  }
  // Shared by result taps and by Disable weather, which passes null; the message is cleared first
  // so an earlier error does not linger.
  fun apply(city: WeatherCity?) {
    scope.launch {
      busy = true
      message = ""
      try {
        saveSelection(city)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        message = "Weather settings could not be saved. Try again."
      } finally {
        busy = false
      }
    }
  }
  fun current() {
    scope.launch {
      busy = true
      message = ""
      try {
        saveSelection(WidgetWeatherLocation.current(context))
      } catch (e: TimeoutCancellationException) {
        message = "Location timed out. Try again outdoors or choose a city."
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        message = "Current location is unavailable. Check Android location settings or choose a city."
      } finally {
        busy = false
      }
    }
  }
  // The result maps each requested permission to whether it was granted. One grant is enough
  // (coarse alone counts) to start the location lookup.
  val permission =
      rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { g ->
        if (g.values.any { it }) current()
        else message = "Location permission was not granted. You can still choose a city."
      }
  SettingsPage("Overview weather", close) {
    SettingsGroup("Aurora Overview · 4 × 2") {
      Text(
          "The optional weather module uses fixed icons, a calendar column, and two Upcoming meetings. Dates always use the selected city’s timezone. Temperatures never appear on the widget.")
    }
    SettingsGroup("Weather city") {
      Text(
          state.city?.let { listOf(it.name, it.country).filter(String::isNotBlank).joinToString(", ") }
              ?: "Weather is off",
          style = MaterialTheme.typography.titleMedium,
          modifier = Modifier.testTag("weather-selected-city"))
      // With permission already held the lookup starts at once; otherwise both location
      // permissions are requested and the launcher callback continues.
      OutlinedButton(
          onClick = {
            if (WidgetWeatherLocation.permitted(context)) current()
            else
                permission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION))
          },
          enabled = !busy,
          modifier = Modifier.testTag("weather-current-location")) {
            Text("Use current location")
          }
      Text(
          "Location updates while Calendar is in use. Background forecasts use the last saved location; no continuous or background location tracking.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      // Input is capped at 80 characters, and each edit clears old results so the list never
      // belongs to a different query than the field shows.
      OutlinedTextField(
          search,
          { search = it.take(80); results = emptyList() },
          label = { Text("Search city") },
          singleLine = true,
          modifier = Modifier.fillMaxWidth().testTag("weather-city-query"))
      OutlinedButton(
          {
            // Captures the query at click time, so the lookup uses the text as submitted.
            val query = search
            scope.launch {
              busy = true
              message = ""
              runCatching { results = withContext(Dispatchers.IO) { WidgetWeatherClient().search(query) } }
                  .onFailure {
                    // Cancellation is rethrown rather than reported as a lookup failure.
                    if (it is CancellationException) throw it
                    message = "City lookup failed. Check connection and try again."
                  }
              busy = false
            }
          },
          enabled = !busy && search.trim().length >= 2,
          modifier = Modifier.testTag("weather-city-search")) {
            Text("Search")
          }
      // Results are hidden while busy, so a city cannot be picked during another save or lookup.
      results.forEach { city ->
        if (!busy)
            SettingsLink(
                city.name,
                city.country,
                {
                    apply(city)
                })
      }
      // Disable is offered only while a city is saved.
      if (state.city != null)
          AuroraTextAction(
              { apply(null) },
              enabled = !busy,
              modifier = Modifier.testTag("weather-disable")) {
                Text("Disable weather")
              }
    }
    SettingsGroup("Temperature") {
      SettingsToggle(
          "Use Fahrenheit", state.fahrenheit, { value ->
            scope.launch {
              // The unit is written, then state is reread so the toggle shows the stored value,
              // and the widget is redrawn with the new setting.
              runCatching {
                  busy = true
                  withContext(Dispatchers.IO) {
                    WidgetWeatherStore.units(context, value)
                  }
                  state = withContext(Dispatchers.IO) { WidgetWeatherStore.read(context) }
                  UpcomingWidget.updateAll(context)
                }
                .onFailure { if (it is CancellationException) throw it else message = "Temperature unit not saved." }
              busy = false
            }
          },
          enabled = !busy)
    }
    SettingsGroup("Updates") {
      Text(
          state.snapshot?.let {
            "Updated ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.fetched * 1000))}"
          } ?: "No forecast downloaded yet", style = MaterialTheme.typography.bodySmall)
      // state.error comes from the store's saved state, while message comes from actions on this
      // page; both can show at once.
      if (state.error.isNotEmpty())
          Text(state.error, color = MaterialTheme.colorScheme.error)
      if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error)
      if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
      OutlinedButton(
          {
            scope.launch {
              runCatching {
                  busy = true
                  // Passes force = true, unlike the refresh after a city change. The button is
                  // enabled only while a city is saved.
                  withContext(Dispatchers.IO) { WidgetWeatherRefresh.refresh(context, force = true) }
                  state = withContext(Dispatchers.IO) { WidgetWeatherStore.read(context) }
                  UpcomingWidget.updateAll(context)
                }
                .onFailure {
                  if (it is CancellationException) throw it
                  message = "Weather refresh failed. Check connection and keep the calendar update instead."
                }
              busy = false
            }
          },
          enabled = state.city != null && !busy,
          modifier = Modifier.testTag("weather-refresh")) {
            Text("Refresh weather")
          }
      Text(
          "Android may delay background updates to save battery. Saved weather remains visible with a Cached label when stale; forecasts use the selected city’s local dates.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
    }
    SettingsGroup("Weather source") {
      // Each source link opens its page with ACTION_VIEW in whatever app handles the link.
      SettingsLink("Open-Meteo", "Weather data · CC BY 4.0", {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://open-meteo.com/"))
        )
      })
      SettingsLink("GeoNames", "City data via Open-Meteo geocoding", {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geonames.org/")))
      })
    }
  }
}
