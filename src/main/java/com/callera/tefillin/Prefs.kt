package com.callera.tefillin

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.LocalTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The app's saved state: every Prefs(c) reads and writes the same SharedPreferences. */
class Prefs(c: Context) {
    private val sp = c.getSharedPreferences("tefillin", Context.MODE_PRIVATE)

    /** Each property is stored under its own name. */
    private fun <T> pref(get: (String) -> T, put: SharedPreferences.Editor.(String, T) -> Unit) =
        object : ReadWriteProperty<Prefs, T> {
            override fun getValue(thisRef: Prefs, property: KProperty<*>) = get(property.name)
            override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) =
                sp.edit().apply { put(property.name, value) }.apply()
        }
    private fun bool(d: Boolean) = pref({ sp.getBoolean(it, d) }) { k, v -> putBoolean(k, v) }
    private fun int(d: Int) = pref({ sp.getInt(it, d) }) { k, v -> putInt(k, v) }
    private fun long(d: Long) = pref({ sp.getLong(it, d) }) { k, v -> putLong(k, v) }
    private fun str(d: String = "") = pref({ sp.getString(it, d)!! }) { k, v -> putString(k, v) }
    private fun double(d: Double) =
        pref({ Double.fromBits(sp.getLong(it, d.toRawBits())) }) { k, v -> putLong(k, v.toRawBits()) }
    private fun time(d: String) = pref({ LocalTime.parse(sp.getString(it, d)) }) { k, v -> putString(k, v.toString()) }

    var lat by double(31.778)
    var lon by double(35.235)
    var place by str("ירושלים")
    var morningOn by bool(true)
    var noonOn by bool(false)
    var moedOn by bool(false)
    var morning by time("07:30")
    var noon by time("13:00")
    var before by int(30)
    var lockMorning by bool(false)
    var lockSunset by bool(false)
    var lockConsent by bool(false)
    var snoozeUntil by long(0L)
    var strictOn by bool(false)
    var strictStart by time("07:00")
    var strictMin by int(60)
    var strictPause by long(0L)
    var strictUnlock by str("end")
    var friendHash by str()
    var friendSalt by str()
    /** "date:count" of today's wrong friend codes, as LockService writes it. */
    var friendFails by str()
    /** "date:count" of today's failed video tries, written by CameraActivity the same way. */
    var photoFails by str()
    var shuls by str()
    var testLoc by str()
    var testDwell by int(0)
    var testWorker by str()
    var testImage by str()

    /** The "HH:mm" at which [date] was marked done, or null. */
    fun done(date: LocalDate): String? = sp.getString("done_$date", null)
    /** null clears the mark. */
    fun setDone(date: LocalDate, time: String?) = sp.edit().putString("done_$date", time).apply()
}
