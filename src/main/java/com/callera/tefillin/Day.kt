/*
 * Bundles one civil date with its calendar kind and sun times.
 */
package com.callera.tefillin

import java.time.LocalDate
import java.time.ZonedDateTime

class Day(val date: LocalDate, val kind: DayKind, val sunset: ZonedDateTime, val misheyakir: ZonedDateTime?)
