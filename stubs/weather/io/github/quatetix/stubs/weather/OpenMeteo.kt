// Stand-in for Open-Meteo (geocoding-api.open-meteo.com/v1/search, api.open-meteo.com/v1/forecast): an HTTPS
// server on 127.0.0.1:443 answering from its own city table and a forecast computed from the request's
// coordinates and the current time. The JVM reaches it through -Djdk.net.hosts.file and a trust store (pom.xml).
package io.github.quatetix.stubs.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Random
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sign
import org.json.JSONArray
import org.json.JSONObject

object OpenMeteo {
    private class City(val name: String, val country: String, val lat: Double, val lon: Double, val zone: String)

    private val cities = listOf(
        City("Berlin", "Germany", 52.52437, 13.41053, "Europe/Berlin"),
        City("Bern", "Switzerland", 46.94809, 7.44744, "Europe/Zurich"),
        City("Bergen", "Norway", 60.39299, 5.32415, "Europe/Oslo"),
        City("Berkeley", "United States", 37.87159, -122.27275, "America/Los_Angeles"),
        City("London", "United Kingdom", 51.50853, -0.12574, "Europe/London"),
        City("Paris", "France", 48.85341, 2.3488, "Europe/Paris"),
        City("Madrid", "Spain", 40.4165, -3.70256, "Europe/Madrid"),
        City("Rome", "Italy", 41.89193, 12.51133, "Europe/Rome"),
        City("Vienna", "Austria", 48.20849, 16.37208, "Europe/Vienna"),
        City("New York", "United States", 40.71427, -74.00597, "America/New_York"),
        City("São Paulo", "Brazil", -23.5475, -46.63611, "America/Sao_Paulo"),
        City("Cairo", "Egypt", 30.06263, 31.24967, "Africa/Cairo"),
        City("Mumbai", "India", 19.07283, 72.88261, "Asia/Kolkata"),
        City("Tokyo", "Japan", 35.6895, 139.69171, "Asia/Tokyo"),
        City("Sydney", "Australia", -33.86785, 151.20732, "Australia/Sydney"),
        City("Auckland", "New Zealand", -36.84853, 174.76349, "Pacific/Auckland"),
    )
    private val codes = intArrayOf(0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95)
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("open-meteo.p12").inputStream().use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/v1/search") { reply(it, search(query(it))) }
            createContext("/v1/forecast") { reply(it, forecast(query(it))) }
            start()
        }
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun search(q: Map<String, String>): JSONObject {
        val name = q["name"].orEmpty().trim()
        // Only a name prefix of one of the sixteen listed cities matches, unlike Open-Meteo, which
        // searches a worldwide place database.
        val found = cities.filter { name.isNotEmpty() && it.name.startsWith(name, ignoreCase = true) }.take(q["count"]?.toInt() ?: 10)
        if (found.isEmpty()) return JSONObject()
        return JSONObject().put("results", JSONArray(found.map {
            JSONObject().put("name", it.name).put("latitude", it.lat).put("longitude", it.lon).put("country", it.country).put("timezone", it.zone)
        }))
    }

    private fun forecast(q: Map<String, String>): JSONObject {
        // A missing or malformed coordinate throws inside the handler, where Open-Meteo answers
        // 400 with an error reason.
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        // Any timezone other than "auto" yields GMT, unlike Open-Meteo, which honors a named zone
        // such as Europe/Berlin.
        val zone = if (q["timezone"] == "auto") cities.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }.zone else "GMT"
        val now = ZonedDateTime.now(ZoneId.of(zone)).truncatedTo(ChronoUnit.MINUTES).let { it.withMinute(it.minute / 15 * 15) }
        val days = List(q["forecast_days"]?.toInt() ?: 7) { now.toLocalDate().plusDays(it.toLong()) }
        val rows = days.map { day(lat, lon, it) }
        val (low, high, code) = rows[0]
        val hour = now.hour + now.minute / 60.0
        // Requested current and daily variables are ignored and temperatures are always Celsius,
        // whereas Open-Meteo returns just the requested variables in the requested units.
        return JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone)
            .put("current_units", JSONObject().put("time", "iso8601").put("temperature_2m", "°C"))
            .put("current", JSONObject().put("time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
                .put("temperature_2m", tenth(low + (high - low) * (1 - cos(2 * PI * (hour - 3) / 24)) / 2))
                .put("weather_code", code).put("is_day", if (hour >= 6 && hour < 20) 1 else 0))
            .put("daily", JSONObject().put("time", JSONArray(days.map(LocalDate::toString)))
                .put("weather_code", JSONArray(rows.map { it.third }))
                .put("temperature_2m_max", JSONArray(rows.map { it.second }))
                .put("temperature_2m_min", JSONArray(rows.map { it.first })))
    }

    // Low, high and weather code of one day: a mean by latitude and season plus noise seeded by place and date.
    private fun day(lat: Double, lon: Double, date: LocalDate): Triple<Double, Double, Int> {
        val random = Random((round(lat * 100).toLong() * 36_000 + round(lon * 100).toLong()) * 100_000 + date.toEpochDay())
        val mean = 27 - 0.4 * abs(lat) + abs(lat) / 6 * sign(lat) * cos(2 * PI * (date.dayOfYear - 197) / 365) + random.nextGaussian() * 2
        val spread = 3 + random.nextDouble() * 5
        return Triple(tenth(mean - spread), tenth(mean + spread), codes[random.nextInt(codes.size)])
    }

    private fun tenth(value: Double) = round(value * 10) / 10
}
