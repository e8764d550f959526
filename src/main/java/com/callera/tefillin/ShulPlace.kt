/*
 * Holds one saved place and measures its distance to a fix. It also converts itself to and from a
 * "|"-separated text form stored inside Shul's ";"-joined list.
 */
package com.callera.tefillin

import android.location.Location
import java.time.LocalDate

/** A saved synagogue location; it counts only on [from] and later days. */
class ShulPlace(val lat: Double, val lon: Double, val name: String, val from: LocalDate) {

    fun valid(today: LocalDate = LocalDate.now()) = !today.isBefore(from)

    fun distance(l: Location): Float {
        val r = FloatArray(1)
        Location.distanceBetween(lat, lon, l.latitude, l.longitude, r)
        return r[0]
    }

    /**
     * Separator characters in the name become spaces, so the name can never split into extra
     * fields.
     */
    fun encode() = "$lat|$lon|${name.replace('|', ' ').replace(';', ' ')}|$from"

    companion object {
        /**
         * A malformed entry, such as one with too few fields or a bad number or date, yields null
         * instead of throwing.
         */
        fun decode(s: String): ShulPlace? = runCatching {
            val p = s.split("|")
            ShulPlace(p[0].toDouble(), p[1].toDouble(), p[2], LocalDate.parse(p[3]))
        }.getOrNull()
    }
}
