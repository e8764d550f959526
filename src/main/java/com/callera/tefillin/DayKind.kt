/*
 * Classifies a date: off flag, reason text, intermediate-festival and fast flags.
 */
package com.callera.tefillin

data class DayKind(val off: Boolean, val why: String = "", val moed: Boolean = false, val av: Boolean = false)
