// Stand-in for the native calendar core's iCalendar reading and writing (subscriptions and CalDAV), through ical4j.
package io.github.quatetix.stubs.core

import java.io.StringReader
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.Temporal
import java.time.temporal.TemporalAmount
import java.util.UUID
import net.fortuna.ical4j.data.CalendarBuilder
import net.fortuna.ical4j.data.ParserException
import net.fortuna.ical4j.model.Calendar as ICalendar
import net.fortuna.ical4j.model.Component
import net.fortuna.ical4j.model.Parameter
import net.fortuna.ical4j.model.Property
import net.fortuna.ical4j.model.TimeZoneRegistry
import net.fortuna.ical4j.model.TimeZoneRegistryFactory
import net.fortuna.ical4j.model.component.VAlarm
import net.fortuna.ical4j.model.component.VEvent
import net.fortuna.ical4j.model.parameter.TzId
import net.fortuna.ical4j.model.property.Action
import net.fortuna.ical4j.model.property.DateProperty
import net.fortuna.ical4j.model.property.Description
import net.fortuna.ical4j.model.property.DtEnd
import net.fortuna.ical4j.model.property.DtStamp
import net.fortuna.ical4j.model.property.DtStart
import net.fortuna.ical4j.model.property.Location
import net.fortuna.ical4j.model.property.ProdId
import net.fortuna.ical4j.model.property.RRule
import net.fortuna.ical4j.model.property.Summary
import net.fortuna.ical4j.model.property.Trigger
import net.fortuna.ical4j.model.property.Uid
import net.fortuna.ical4j.model.property.immutable.ImmutableVersion
import org.json.JSONObject

object Ics {
    /** One store event (Event's JSON without calendar) per VEVENT master of text; all-day events are Floating. */
    fun parse(text: String): List<JSONObject> {
        val calendar = try { CalendarBuilder().build(StringReader(text)) } catch (error: ParserException) { throw CoreError("invalid", "Unreadable calendar: ${error.message}") }
        return calendar.getComponents<VEvent>(Component.VEVENT).filter { it.getProperty<Property>(Property.RECURRENCE_ID).isEmpty }.map { v ->
            val start = v.getProperty<DtStart<Temporal>>(Property.DTSTART).orElseThrow { CoreError("invalid", "Event without start") }
            val allDay = start.date is LocalDate
            val zone = when {
                allDay -> "Floating"
                start.value.endsWith("Z") -> "UTC"
                else -> start.getParameter<TzId>(Parameter.TZID).map { ZoneId.of(it.value, TimeZoneRegistry.ZONE_ALIASES).id }.orElse("Floating")
            }
            val begin = local(start, zone)
            val end = v.getProperty<DtEnd<Temporal>>(Property.DTEND).map { local(it, zone) }
                .or { v.getProperty<net.fortuna.ical4j.model.property.Duration>(Property.DURATION).map { begin.plus(it.duration) } }
                .orElse(if (allDay) begin.plusDays(1) else begin)
            Event().apply {
                uuid = text(v, Property.UID).ifEmpty { UUID.randomUUID().toString() }
                title = text(v, Property.SUMMARY); location = text(v, Property.LOCATION); notes = text(v, Property.DESCRIPTION)
                this.zone = zone; this.allDay = allDay; rrule = text(v, Property.RRULE)
                startLocal = if (allDay) begin.toLocalDate().toString() else begin.truncatedTo(ChronoUnit.MINUTES).toString()
                endLocal = if (allDay) maxOf(end.toLocalDate().minusDays(1), begin.toLocalDate()).toString() else end.truncatedTo(ChronoUnit.MINUTES).toString()
                alarms = v.alarms.mapNotNull { a -> a.getProperty<Trigger>(Property.TRIGGER).orElse(null)?.duration?.let(::minutesBefore) }
            }.json
        }
    }

    /** One VCALENDAR holding event (Event's JSON) as a VEVENT, with the VTIMEZONE of its zone. */
    fun write(event: JSONObject): String {
        val e = Event(event)
        val zone = e.zone.takeUnless { e.allDay || it == "Floating" || it == "UTC" }?.let(ZoneId::of)
        fun time(local: LocalDateTime): Temporal = when {
            e.allDay -> local.toLocalDate()
            e.zone == "UTC" -> local.toInstant(ZoneOffset.UTC)
            zone == null -> local
            else -> local.atZone(zone)
        }
        val v = VEvent(false)
        listOf(Uid(e.uuid), DtStamp(Instant.now().truncatedTo(ChronoUnit.SECONDS)), DtStart(time(e.localStart())), DtEnd(time(e.localEnd())), Summary(e.title))
            .forEach { v.add<VEvent>(it) }
        if (e.location.isNotEmpty()) v.add<VEvent>(Location(e.location))
        if (e.notes.isNotEmpty()) v.add<VEvent>(Description(e.notes))
        if (e.rrule.isNotEmpty()) v.add<VEvent>(RRule<Temporal>(e.rrule))
        e.alarms.forEach { m -> v.add<VEvent>(VAlarm(Duration.ofMinutes(-m.toLong())).apply { add<VAlarm>(Action("DISPLAY")); add<VAlarm>(Description(e.title)) }) }
        val calendar = ICalendar().add<ICalendar>(ProdId("-//io.github.quatetix//Calendar//EN")).add<ICalendar>(ImmutableVersion.VERSION_2_0)
        zone?.let { TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(it.id)?.let { tz -> calendar.add<ICalendar>(tz.vTimeZone) } }
        return calendar.add<ICalendar>(v).toString()
    }

    private fun text(v: VEvent, name: String): String = v.getProperty<Property>(name).map { it.value }.orElse("")

    /** The local date-time of p in zone: UTC and zoned values are converted, floating ones and dates are taken as they are. */
    private fun local(p: DateProperty<Temporal>, zone: String): LocalDateTime = when (val t = p.date) {
        is LocalDate -> t.atStartOfDay()
        is LocalDateTime -> t
        else -> if (zone == "Floating") LocalDateTime.from(t) else Instant.from(t).atZone(ZoneId.of(zone)).toLocalDateTime()
    }

    /** Minutes before the start of a TRIGGER duration (-PT15M is 15). */
    private fun minutesBefore(d: TemporalAmount): Int = if (d is Period) -d.days * 1440 else -Duration.from(d).toMinutes().toInt()
}
