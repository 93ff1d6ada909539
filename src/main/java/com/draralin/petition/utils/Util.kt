/*
 * Turns a date into a D-day label by counting whole days between it and now. Past dates that
 * repeat move forward one year or month until they are no longer past.
 */
package com.draralin.petition.utils

import java.util.Calendar

class Util {
    private val ONE_DAY = 86400000

    /**
     * Both times are cut to whole epoch days by integer division, so a target two days after today
     * gives 2.
     */
    private fun dayResult(dday: Calendar): Long {
        val calDday = dday.timeInMillis / ONE_DAY
        val calToday = Calendar.getInstance()
        val calDate = calToday.timeInMillis / ONE_DAY
        return calDday - calDate
    }

    fun getD_Day(year: Int, month: Int, day: Int, repeatYear: Boolean, repeatMonth: Boolean): String {
        val dday = Calendar.getInstance()
        dday.set(year, month, day)
        var result = dayResult(dday)
        val format: String
        if (result > 0) {
            format = "D-%d"
        } else if (result.toInt() == 0) {
            // A non-repeating date on today shows D+1, counting today as day one; a repeating date
            // shows D-Day.
            if (!(repeatMonth or repeatYear)) {
                result += 1
                format = "D+%d"
            } else {
                format = "D-Day"
            }
        } else {
            // A repeating date moves on one period at a time until it is no longer past.
            var n = 1
            if (repeatYear) {
                do dday.set(year + n++, month, day) while (dayResult(dday) < 0)
                result = dayResult(dday) * -1
            } else if (!repeatMonth) {
                result = dayResult(dday) * -1 + 1
                return "D+%d".format(result)
            } else {
                // A month past 11 rolls into the next year, since a Calendar is lenient by
                // default.
                do dday.set(year, month + n++, day) while (dayResult(dday) < 0)
                result = dayResult(dday) * -1
            }
            // result is negative here, so the sign comes from the number itself
            format = "D%d"
        }
        return format.format(result)
    }
}
