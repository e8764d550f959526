package com.callera.tefillin

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * NOAA-style sunrise / sunset computation. No library; double arithmetic only.
 * Works in UTC minutes internally; returns ZonedDateTime in the target zone.
 */
object Sun {
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)

    /** Equation of time (min) and solar declination (rad) at fractional century [t]. */
    private fun solar(t: Double): DoubleArray {
        // `mod` keeps the mean longitude in 0..360 even when it is negative.
        val geomMeanLong = (280.46646 + t * (36000.76983 + 0.0003032 * t)).mod(360.0)
        val geomMeanAnom = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val eccent = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val seqCent = sin(rad(geomMeanAnom)) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(rad(2 * geomMeanAnom)) * (0.019993 - 0.000101 * t) +
            sin(rad(3 * geomMeanAnom)) * 0.000289
        val trueLong = geomMeanLong + seqCent
        val omega = 125.04 - 1934.136 * t
        val lambda = trueLong - 0.00569 - 0.00478 * sin(rad(omega))
        // Obliquity in degrees, built from 23° 26' plus arcseconds.
        val obliq0 = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
        val oblique = obliq0 + 0.00256 * cos(rad(omega))
        val decl = asin(sin(rad(oblique)) * sin(rad(lambda)))
        // `y` is tan²(ε/2).
        var y = tan(rad(oblique) / 2); y *= y
        val eqTime = 4 * deg(
            y * sin(2 * rad(geomMeanLong)) -
                2 * eccent * sin(rad(geomMeanAnom)) +
                4 * eccent * y * sin(rad(geomMeanAnom)) * cos(2 * rad(geomMeanLong)) -
                0.5 * y * y * sin(4 * rad(geomMeanLong)) -
                1.25 * eccent * eccent * sin(2 * rad(geomMeanAnom))
        )
        return doubleArrayOf(eqTime, decl)
    }

    /** Minutes after UTC midnight of the event. [rise] true = sunrise, false = sunset. */
    private fun utcMinutes(date: LocalDate, lat: Double, lon: Double, zenith: Double, rise: Boolean): Double? {
        // Epoch day 0, 1970-01-01 at UTC midnight, is Julian day 2440587.5.
        val jd = date.toEpochDay() + 2440587.5
        // Each degree of longitude is 4 minutes. For example, lon 35 gives 720 − 140 = 580 min,
        // which is 09:40 UTC.
        var minutes = 720 - 4 * lon // first guess: local noon
        // Each pass recomputes the sun's position at the previous estimate, refining the event
        // time.
        repeat(3) {
            // Julian centuries since J2000.0, which is JD 2451545.0.
            val t = (jd + minutes / 1440.0 - 2451545.0) / 36525.0
            val sd = solar(t)
            val eqTime = sd[0]; val decl = sd[1]
            // Cosine of the hour angle at which the sun reaches `zenith`.
            val cosH = (cos(rad(zenith)) / (cos(rad(lat)) * cos(decl))) - tan(rad(lat)) * tan(decl)
            if (cosH < -1 || cosH > 1) return null // sun never reaches this zenith today
            val ha = deg(acos(cosH))
            // Hour angle in degrees × 4 gives minutes before or after solar noon.
            minutes = 720 - 4 * lon - eqTime + (if (rise) -4 * ha else 4 * ha)
        }
        return minutes
    }

    private fun at(date: LocalDate, lat: Double, lon: Double, zenith: Double, rise: Boolean, zone: ZoneId): ZonedDateTime? {
        val m = utcMinutes(date, lat, lon, zenith, rise) ?: return null
        // `m` may be negative or above 1440. `plusSeconds` then lands on the adjacent UTC date.
        return date.atStartOfDay(ZoneOffset.UTC)
            .plusSeconds((m * 60).roundToLong())
            .withZoneSameInstant(zone)
    }

    /** Official sunset (zenith 90.833). Null in polar day/night. */
    fun sunset(date: LocalDate, lat: Double, lon: Double, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime? =
        at(date, lat, lon, 90.833, false, zone)

    /** Misheyakir: morning time with the sun at zenith 101.5. */
    fun misheyakir(date: LocalDate, lat: Double, lon: Double, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime? =
        at(date, lat, lon, 101.5, true, zone)
}
