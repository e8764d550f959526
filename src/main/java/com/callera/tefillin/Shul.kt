/*
 * Keeps up to three saved places in a single preference string and decides whether a location fix
 * puts the user inside one of them. list decodes the ";"-joined string and drops blank or
 * unreadable entries, while save re-encodes the list and cuts it to MAX. check first rejects mock,
 * stale or imprecise fixes, then measures the distance to the nearest place that is valid today.
 */
package com.callera.tefillin

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.SystemClock
import java.time.LocalDate

/** Saved shul list + location validation (including mock detection). */
object Shul {
    const val MAX = 3
    const val RADIUS = 70f          // distance within which a fix counts as inside a place
    const val SAVE_ACC = 35f
    const val MAX_ACC = 50f         // accuracy limit for check()
    const val MAX_AGE_MS = 20_000L
    const val DWELL_MS = 3 * 60_000L

    fun list(p: Prefs): List<ShulPlace> =
        p.shuls.split(";").filter { it.isNotBlank() }.mapNotNull { ShulPlace.decode(it) }

    fun save(p: Prefs, l: List<ShulPlace>) {
        // take(MAX) keeps only the first three entries, and add appends at the end, so adding to a
        // full list drops the new place.
        p.shuls = l.take(MAX).joinToString(";") { it.encode() }
    }

    /** [validNow]: the new place counts from today; otherwise only from tomorrow. */
    fun add(c: Context, lat: Double, lon: Double, name: String, validNow: Boolean = false) {
        val p = Prefs(c)
        val today = LocalDate.now()
        save(p, list(p) + ShulPlace(lat, lon,
            name.ifBlank { "בית הכנסת" },
            if (validNow) today else today.plusDays(1)))
    }

    /**
     * An index outside the list matches no entry, so nothing is removed.
     */
    fun remove(c: Context, i: Int) { val p = Prefs(c); save(p, list(p).filterIndexed { j, _ -> j != i }) }

    fun isMock(l: Location): Boolean = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> l.isMock
        // Before Android S, a fix flagged by isFromMockProvider counts as mock; otherwise the
        // "mockLocation" extra decides.
        !l.isFromMockProvider -> l.extras?.getBoolean("mockLocation") == true
        else -> true
    }

    /**
     * Both values come from the elapsed-realtime clock, so changing the wall clock does not alter
     * the age.
     */
    fun ageMs(l: Location) = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    sealed class Check {
        object Mock : Check()
        object Old : Check()
        class Weak(val acc: Float) : Check()
        object NoPlaces : Check()
        class Inside(val name: String, val meters: Int) : Check()
        class Far(val name: String, val meters: Int) : Check()
    }

    fun check(c: Context, l: Location): Check {
        if (isMock(l)) return Check.Mock
        // For example, a fix 25 s old exceeds 20000 ms and is reported as Old.
        if (ageMs(l) > MAX_AGE_MS) return Check.Old
        // A missing accuracy is reported as 999 so the caller always gets a number to show.
        if (!l.hasAccuracy() || l.accuracy > MAX_ACC) return Check.Weak(if (l.hasAccuracy()) l.accuracy else 999f)
        val places = list(Prefs(c)).filter { it.valid() }
        if (places.isEmpty()) return Check.NoPlaces
        // places is non-empty at this point, so minByOrNull returns a value.
        val nearest = places.minByOrNull { it.distance(l) }!!
        val d = nearest.distance(l)
        // A distance of exactly 70.0 m counts as inside, while 70.4 m is Far with meters 70,
        // because toInt truncates.
        return if (d <= RADIUS) Check.Inside(nearest.name, d.toInt()) else Check.Far(nearest.name, d.toInt())
    }
}
