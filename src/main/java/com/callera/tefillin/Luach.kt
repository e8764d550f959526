/*
 * Classifies a Gregorian date by the Hebrew calendar and formats its Hebrew date. Both paths
 * convert through heb. kind checks Saturday, then festival and intermediate days by Hebrew month
 * and day.
 */
package com.callera.tefillin

import android.icu.text.DateFormat
import android.icu.util.Calendar
import android.icu.util.HebrewCalendar
import android.icu.util.TimeZone
import android.icu.util.ULocale
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset

/** לוח עברי + ימי-חול-המועד (ICU HebrewCalendar). */
object Luach {
    /**
     * ICU numbers months from Tishrei and always counts Adar I, so Nisan is 7 in every year.
     */
    private const val TISHREI = 0
    private const val NISAN = 7
    private const val SIVAN = 9
    private const val AV = 11

    private fun heb(d: LocalDate): HebrewCalendar {
        // מחשבים בצהריי-UTC
        val hc = HebrewCalendar(TimeZone.GMT_ZONE)
        // Using noon UTC keeps the instant inside the same civil date whatever the device zone is.
        hc.timeInMillis = d.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        return hc
    }

    fun kind(d: LocalDate): DayKind {
        // Saturday is checked first, so a festival falling on Saturday returns Shabbat.
        if (d.dayOfWeek == DayOfWeek.SATURDAY) return DayKind(true, "שבת")
        val hc = heb(d); val m = hc.get(Calendar.MONTH); val day = hc.get(Calendar.DAY_OF_MONTH)
        when (m) {
            NISAN -> { if (day == 15) return DayKind(true, "פסח"); if (day in 16..20) return DayKind(false, "חול המועד פסח", moed = true); if (day == 21) return DayKind(true, "שביעי של פסח") }
            TISHREI -> { if (day in 1..2) return DayKind(true, "ראש השנה"); if (day == 10) return DayKind(true, "יום כיפור"); if (day == 15) return DayKind(true, "סוכות"); if (day in 16..21) return DayKind(false, "חול המועד סוכות", moed = true); if (day == 22) return DayKind(true, "שמיני עצרת") }
            SIVAN -> { if (day == 6) return DayKind(true, "שבועות") }
            AV -> { if (day == 9 || (day == 10 && d.dayOfWeek == DayOfWeek.SUNDAY)) return DayKind(false, "תשעה באב", av = true) }
        }
        return DayKind(false)
    }

    fun hebrewDate(d: LocalDate): String = try {
        val fmt = DateFormat.getDateInstance(heb(d), DateFormat.LONG, ULocale("he_IL@calendar=hebrew"))
        fmt.timeZone = TimeZone.GMT_ZONE
        fmt.format(heb(d).time)
    } catch (e: Exception) {
        ""
    }
}
