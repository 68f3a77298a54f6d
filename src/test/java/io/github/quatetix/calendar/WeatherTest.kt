/*
 * Tests the weather feature against the OpenMeteo stub, which init starts and stop() shuts down
 * after each test. UI tests open MainActivity with or without the widget_weather extra and wait
 * for text. The other tests call WidgetWeatherStore, WidgetWeatherRefresh, WidgetWeatherWorker and
 * WeatherSnapshot directly. Most store writes follow the same pattern: read the current revision,
 * then pass it back to complete or relocate, which refuse a revision that has since moved on.
 * Stopping the stub partway through a test simulates network failure for fetches and city lookups.
 */
package io.github.quatetix.calendar

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import io.github.quatetix.stubs.host.Host
import io.github.quatetix.stubs.weather.OpenMeteo
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context = Host.setUp()
    private val berlin = WeatherCity("Berlin", "Germany", 52.52437, 13.41053, "Europe/Berlin")
    /**
     * This is fixed when the test is constructed and serves as the reference time for every
     * staleness check below.
     */
    private val now = Instant.now().epochSecond

    init { OpenMeteo.start() }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun stop() = OpenMeteo.stop()

    private fun open(extra: Boolean = true) = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java).putExtra("widget_weather", extra))

    /**
     * Matching is by substring, so "Updated " matches the full timestamp line.
     */
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }

    private fun search(query: String) {
        rule.onNodeWithTag("weather-city-query").performTextInput(query)
        rule.onNodeWithTag("weather-city-search").performClick()
    }

    /**
     * This rewrites the saved snapshot as fetched two hours (7200 s) earlier. It passes the
     * revision just read so that the store accepts the write.
     */
    private fun stale() = WidgetWeatherStore.read(context).let {
        WidgetWeatherStore.complete(context, it.revision, it.snapshot!!.copy(fetched = now - 7200))
    }

    /**
     * This enables the network provider and feeds it a fix stamped with the current wall and
     * elapsed-realtime clocks, so the fix reads as fresh.
     */
    private fun locate(lat: Double, lon: Double) = shadowOf(context.getSystemService(LocationManager::class.java)).run {
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test fun searchAndChooseCity() {
        open()
        rule.onNodeWithTag("weather-city-query").performTextInput("B")
        // A single letter is not enough to search. The next input appends "er", making the query
        // "Ber".
        rule.onNodeWithTag("weather-city-search").assertIsNotEnabled()
        search("er")
        see("Bergen")
        listOf("Bern", "Berkeley").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Berlin").performScrollTo().performClick()
        see("Berlin, Germany")
        see("Updated ")
        println(Host.texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        assertEquals("Europe/Berlin", WidgetWeatherStore.read(context).snapshot!!.zone)
    }

    @Test fun fahrenheitStaysOnAfterReopening() {
        open(false)
        rule.onNodeWithText("⋮").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Overview weather").performClick()
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(10_000) { WidgetWeatherStore.read(context).fahrenheit }
        rule.onNodeWithText("‹ Back").performClick()
        rule.onNodeWithText("Overview weather").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun currentLocation() {
        val scenario = open()
        rule.onNodeWithText("Use current location").performClick()
        // The first tap only asks for permission, coarse before fine.
        scenario.onActivity { assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        // Only coarse location is granted, and the second tap must still work with it.
        shadowOf(context as Application).grantPermissions(ACCESS_COARSE_LOCATION)
        locate(52.5163, 13.3777)
        rule.onNodeWithText("Use current location").performClick()
        see("Current location")
        see("Updated ")
        val city = WidgetWeatherStore.read(context).city!!
        // Saved coordinates are rounded to two decimals: 52.5163 becomes 52.52 and 13.3777 becomes
        // 13.38.
        assertTrue(city.deviceLocation && city.latitude == 52.52 && city.longitude == 13.38)
    }

    @Test fun disableWeather() {
        WidgetWeatherStore.select(context, berlin)
        open()
        see("Berlin, Germany")
        rule.onNodeWithText("Disable weather").performClick()
        see("Weather is off")
        assertNull(WidgetWeatherStore.read(context).city)
    }

    @Test fun sourceLinksOpenBrowser() {
        val scenario = open()
        for ((name, url) in listOf("Open-Meteo" to "https://open-meteo.com/", "GeoNames" to "https://www.geonames.org/")) {
            rule.onNodeWithText(name).performScrollTo().performClick()
            scenario.onActivity { val intent = shadowOf(it).nextStartedActivity; assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString) }
        }
    }

    /**
     * The worker must fetch again for a forecast that is two hours old and return success. The
     * same stale state with the stub stopped must yield retry.
     */
    @Test fun workerRefreshesStaleForecastAndRetriesOnFailure() {
        WidgetWeatherStore.select(context, berlin)
        WidgetWeatherRefresh.refresh(context)
        stale()
        val worker = TestListenableWorkerBuilder<WidgetWeatherWorker>(context).build()
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertTrue(WidgetWeatherStore.read(context).snapshot!!.fetched >= now)
        stale()
        OpenMeteo.stop()
        assertEquals(Result.retry(), runBlocking { worker.doWork() })
    }

    /**
     * A failed refresh must keep the old snapshot with its fetch time unchanged at now - 7200. A
     * failed city lookup must clear once the stub is back and Search is pressed again.
     */
    @Test fun failedRefreshKeepsForecast() {
        WidgetWeatherStore.select(context, berlin)
        WidgetWeatherRefresh.refresh(context)
        stale()
        OpenMeteo.stop()
        open()
        see("Updated ")
        rule.onNodeWithText("Refresh weather").performScrollTo().performClick()
        see("Weather could not refresh. Saved conditions remain available.")
        rule.onNodeWithText("Updated ", true).assertExists()
        assertEquals(now - 7200, WidgetWeatherStore.read(context).snapshot!!.fetched)
        search("Ber")
        see("City lookup failed. Check connection and try again.")
        OpenMeteo.start()
        rule.onNodeWithText("Search").performClick()
        see("Berlin")
        rule.onNodeWithText("City lookup failed", true).assertDoesNotExist()
    }

    @Test fun refreshButtonFetchesAFreshForecast() {
        WidgetWeatherStore.select(context, berlin)
        WidgetWeatherRefresh.refresh(context)
        // A forecast fetched 600 s ago is still within the 1800 s window shown in
        // refreshSkipsFreshForecast, so the button must fetch anyway.
        WidgetWeatherStore.read(context).let { WidgetWeatherStore.complete(context, it.revision, it.snapshot!!.copy(fetched = now - 600)) }
        open()
        see("Updated ")
        rule.onNodeWithText("Refresh weather").performScrollTo().performClick()
        rule.waitUntil(10_000) { WidgetWeatherStore.read(context).snapshot!!.fetched >= now }
    }

    @Test fun unreadableSettingsAskForACityAgain() {
        // Settings in a format the app cannot read must lead back to city search rather than a
        // crash.
        File(context.filesDir, "widget-weather.json").writeText("{\"format\": 2}")
        open()
        see("Saved weather settings could not be read. Choose a city again.")
        search("Ber")
        see("Berlin")
        rule.onNodeWithText("Berlin").performScrollTo().performClick()
        see("Berlin, Germany")
        see("Updated ")
    }

    @Test fun forecastValidation() {
        val url = URL("https://api.open-meteo.com/v1/forecast?latitude=52.52&longitude=13.41&timezone=auto&forecast_days=3")
        // The stub's answer for these parameters must parse into three days.
        assertEquals(3, WeatherSnapshot.forecast(weatherJson(url), now).days.size)
        // Each call edits a fresh copy of the stub's JSON or moves the check time, and the parse
        // must throw.
        fun rejects(time: Long = now, change: (JSONObject) -> Unit = {}) =
            assertThrows(Exception::class.java) { WeatherSnapshot.forecast(weatherJson(url).also(change), time) }
        // The cases are, in order: a Fahrenheit unit, a minimum-temperature array one entry short,
        // a repeated date, a first date after the last, and check times 3 h 15 min later or 1 h 15
        // min earlier than now.
        rejects { it.getJSONObject("current_units").put("temperature_2m", "°F") }
        rejects { it.getJSONObject("daily").getJSONArray("temperature_2m_min").remove(2) }
        rejects { it.getJSONObject("daily").getJSONArray("time").run { put(1, get(0)) } }
        rejects { it.getJSONObject("daily").getJSONArray("time").run { put(0, LocalDate.parse(getString(2)).plusDays(1).toString()) } }
        rejects(now + 3 * 3600 + 900)
        rejects(now - 3600 - 900)
        // A plain http forecast URL must be refused by weatherJson itself.
        assertThrows(Exception::class.java) { weatherJson(URL("http://api.open-meteo.com/v1/forecast")) }
    }

    @Test fun refreshSkipsFreshForecast() {
        var fetches = 0
        val client = WidgetWeatherClient { fetches++; weatherJson(it) }
        // With no city selected, refresh returns true without calling the client.
        assertTrue(WidgetWeatherRefresh.refresh(context, now = now, client = client))
        WidgetWeatherStore.select(context, berlin)
        // Traced fetch counts: the first call fetches (1); at +1799 s it is still fresh (1); at
        // +1800 s it fetches (2); back at `now`, before the last fetch time, it fetches again (3);
        // force fetches regardless (4).
        val seen = listOf(now to false, now + 1799 to false, now + 1800 to false, now to false, now to true)
            .map { (time, force) -> WidgetWeatherRefresh.refresh(context, force, time, client); fetches }
        assertEquals(listOf(1, 1, 2, 3, 4), seen)
    }

    /**
     * Selecting a city moves the revision on, so completing with the old revision fails.
     * Completing with the current revision, no snapshot and an error records the error under the
     * new city.
     */
    @Test fun storeChecksRevisions() {
        WidgetWeatherStore.select(context, berlin)
        val old = WidgetWeatherStore.read(context).revision
        val snapshot = WidgetWeatherClient().forecast(berlin, now)
        WidgetWeatherStore.select(context, berlin.copy(name = "Bern"))
        val current = WidgetWeatherStore.read(context).revision
        assertFalse(WidgetWeatherStore.complete(context, old, snapshot))
        assertFalse(WidgetWeatherStore.relocate(context, current, berlin))
        assertTrue(WidgetWeatherStore.complete(context, current, null, "failed"))
        WidgetWeatherStore.read(context).let { assertTrue(it.snapshot == null && it.error == "failed" && it.city!!.name == "Bern") }
    }

    @Test fun relocation() {
        // This is a device-location city whose last fix was taken an hour before `now`.
        val here = WeatherCity("Current location", "", 52.52, 13.41, "Europe/Berlin", true, now - 3600)
        WidgetWeatherStore.select(context, here)
        val first = WidgetWeatherStore.read(context).revision
        WidgetWeatherStore.complete(context, first, WidgetWeatherClient().forecast(here, now))
        // Relocating with the current revision succeeds once. The second attempt with the same
        // revision fails because the first one moved the revision on, and the snapshot survives
        // both.
        assertTrue(WidgetWeatherStore.relocate(context, first, here))
        assertFalse(WidgetWeatherStore.relocate(context, first, here))
        assertTrue(WidgetWeatherStore.read(context).snapshot != null)
        shadowOf(context as Application).grantPermissions(ACCESS_COARSE_LOCATION)
        locate(48.8566, 2.3522)
        // A fix near Paris replaces the saved coordinates, rounded to 48.86, and drops the
        // forecast taken for the old position.
        runBlocking { WidgetWeatherLocation.refreshSaved(context) }
        WidgetWeatherStore.read(context).let { assertTrue(it.city!!.latitude == 48.86 && it.snapshot == null) }
    }
}
