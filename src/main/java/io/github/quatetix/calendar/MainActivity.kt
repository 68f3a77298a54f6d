/*
 * Hosts the Compose calendar UI and keeps its model current. Each incoming intent becomes a route
 * and an optional webcal subscription, both held in Compose state that CalendarApp reads and
 * clears through its callback. While started, the model is refreshed every minute, when a network
 * becomes available and when content under TaskAgenda.URI changes; resuming also refreshes it and
 * reconciles widget weather work.
 */
package io.github.quatetix.calendar

import android.content.Intent
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity: ComponentActivity() {
  internal val model: CalendarModel by viewModels()
  private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
  private val callback = object: ConnectivityManager.NetworkCallback() {
    // Network callbacks arrive off the main thread, so the model call is posted to the UI thread.
    override fun onAvailable(network: Network) = runOnUiThread { model.foreground() }
  }
  private val agendaObserver = object: ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) {
      model.refresh()
      UpcomingWidget.updateAll(this@MainActivity)
    }
  }
  private var subscription by mutableStateOf<String?>(null)
  private var route by mutableStateOf<String?>(null)

  /**
   * The weather flag takes precedence over an event id, and an event id over a bare date. For
   * example, an intent with both event and date extras routes to the event but still selects that
   * date below.
   */
  private fun handleIntent(value: Intent) {
    // Widget taps open a pseudo-route; otherwise the route is an event id, if any.
    route = if (value.getBooleanExtra("widget_weather", false))
      "__widget_weather__"
    else value.getStringExtra("event")
      ?: if (value.hasExtra("date")) "__widget_today__" else null
    // Only ACTION_VIEW intents with a webcal or webcals scheme, in any letter case, yield a
    // subscription; any other intent resets it to null.
    subscription = value.data?.takeIf {
      value.action == Intent.ACTION_VIEW && it.scheme?.lowercase() in listOf("webcal", "webcals")
    }?.toString()
    // The date is parsed in ISO local date form, and malformed text is silently ignored.
    value.getStringExtra("date")?.let { text -> runCatching { model.select(LocalDate.parse(text)) } }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    handleIntent(intent)
    setContent {
      AuroraTheme {
        // CalendarApp uses this callback to clear the route and the subscription once it has
        // handled them.
        CalendarApp(model, route, subscription) {
          route = null
          subscription = null
        }
      }
    }
    CalendarReminders.start(this)
    lifecycleScope.launch {
      // The loop is cancelled on stop and restarted on start, so polling runs only while the
      // activity is visible.
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
          delay(60_000)
          model.foreground()
        }
      }
    }
  }
  override fun onStart() {
    super.onStart()
    connectivity.registerDefaultNetworkCallback(callback)
    // A failed registration is ignored, so onStart continues without agenda change notifications.
    runCatching {
      contentResolver.registerContentObserver(TaskAgenda.URI, true, agendaObserver)
    }
  }
  override fun onStop() {
    contentResolver.unregisterContentObserver(agendaObserver)
    connectivity.unregisterNetworkCallback(callback)
    super.onStop()
  }
  override fun onResume() {
    super.onResume()
    model.foreground()
    WidgetWeatherScheduler.reconcile(this, true)
    lifecycleScope.launch { WidgetWeatherLocation.refreshSaved(this@MainActivity) }
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The new intent replaces the stored one, so later reads of intent see the latest.
    setIntent(intent)
    handleIntent(intent)
  }
}
