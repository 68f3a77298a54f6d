/*
 * Loads the aurora_calendar_client native library on first use and exposes its two
 * string-returning entry points.
 */
package io.github.quatetix.calendar

object NativeCalendar {
  init { System.loadLibrary("aurora_calendar_client") }

  external fun execute(path: String, request: String): String
  external fun network(path: String, request: String, secret: ByteArray?, roots: ByteArray?): String
}
