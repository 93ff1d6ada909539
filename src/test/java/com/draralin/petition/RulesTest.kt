/*
 * Checks the rules beneath the screens: the D-day text that Util computes, how DBLoader keeps
 * fields and the alarm state, and the date form and title check that the settings screen applies
 * on save. Each test gets a fresh database, so the first id added is 1.
 */
package com.draralin.petition

import android.content.Intent
import android.view.View
import android.widget.EditText

import com.draralin.countdown.db.DBLoader
import com.draralin.petition.activity.DdaySettingsActivity
import com.draralin.petition.utils.Util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DBLoader(app)

    /**
     * getD_Day takes a month counted from 0, so a LocalDate month of 3 goes in as 2.
     */
    private fun dday(date: LocalDate, year: Boolean = false, month: Boolean = false) =
            Util().getD_Day(date.year, date.monthValue - 1, date.dayOfMonth, year, month)

    @Test
    fun dDayTexts() {
        val today = LocalDate.now()
        assertEquals("D-5", dday(today.plusDays(5)))
        assertEquals("D-Day", dday(today, year = true))
        assertEquals("D-Day", dday(today, month = true))
        // A plain date is counted inclusively once reached: today gives D+1 and three days ago
        // gives D+4.
        assertEquals("D+1", dday(today))
        assertEquals("D+4", dday(today.minusDays(3)))
        val lastMonth = today.minusMonths(1).withDayOfMonth(1)
        // A yearly date counts to its next occurrence after today, whatever year it carries: last
        // month's first and the same day three years earlier both count to lastMonth plus one
        // year.
        assertEquals("D-" + ChronoUnit.DAYS.between(today, lastMonth.plusYears(1)), dday(lastMonth, year = true))
        assertEquals("D-" + ChronoUnit.DAYS.between(today, lastMonth.plusYears(1)), dday(lastMonth.minusYears(3), year = true))
        val first = today.withDayOfMonth(1)
        // On the 1st the chosen day is today itself, which gives D-Day rather than next month's
        // count.
        if (first != today) {
            // Monthly likewise counts to the first of next month, since the 1st has passed when
            // today is later.
            assertEquals("D-" + ChronoUnit.DAYS.between(today, first.plusMonths(1)), dday(first, month = true))
            assertEquals("D-" + ChronoUnit.DAYS.between(today, first.plusMonths(1)), dday(first.minusMonths(3), month = true))
        }
    }

    @Test
    fun storeKeepsEveryFieldAndTheAlarmState() {
        db.addItem("Exam", "room 4", "2027-03-05", "08:30", 1, true, false, false, true)
        val first = db.lastId()
        db.addItem("Rent", "", "25", "", 2, false, true, true, false)
        val second = db.lastId()
        // Ids start at 1 and go up by one for each added row.
        assertEquals(1, first)
        assertEquals(2, second)

        val item = db.DdayItem(first)!!
        assertEquals(listOf("Exam", "room 4", "2027-03-05", "08:30"), listOf(item.title, item.memo, item.date, item.time))
        assertEquals(1, item.color)
        assertEquals(listOf(true, false, false, true), listOf(item.musicType, item.vibrationType, item.monthType, item.yearType))
        assertEquals(listOf(first), db.getList("time != ''").map { it.id })

        db.updateItem(second, "Rent", "", "25", "07:00", 2, false, true, true, false)
        // Giving the second item a time and cancelling the first swaps which one the "time != ''"
        // list returns.
        db.alarmCancel(first)
        assertEquals("", db.DdayItem(first)!!.time)
        assertEquals(listOf(second), db.getList("time != ''").map { it.id })

        db.deleteItem(second)
        assertNull(db.DdayItem(second))
        assertEquals(listOf(first), db.getList(null).map { it.id })
    }

    @Test
    fun saveStoresTheDateFormOfItsRepeatAndNeedsATitle() {
        bindAlarmService()
        val today = LocalDate.now()
        fun save(title: String, vararg clicks: Int): DdaySettingsActivity {
            val settings = Robolectric.buildActivity(DdaySettingsActivity::class.java,
                    Intent(app, DdaySettingsActivity::class.java)).setup().get()
            settings.findViewById<EditText>(R.id.editTitle).setText(title)
            for (id in clicks) settings.findViewById<View>(id).performClick()
            settings.findViewById<View>(R.id.btnSave).performClick()
            return settings
        }

        // A blank title is refused with the hint toast; the screen stays open and nothing is
        // stored.
        val untitled = save(" ")
        assertEquals(app.getString(R.string.hint_title), ShadowToast.getTextOfLatestToast())
        assertFalse(untitled.isFinishing)
        assertEquals(0, db.getList(null).size)
        // The refused tap leaves the date whole, so the repeat chosen afterwards shortens it.
        untitled.findViewById<EditText>(R.id.editTitle).setText("Yearly")
        untitled.findViewById<View>(R.id.btnRepeatYear).performClick()
        untitled.findViewById<View>(R.id.btnSave).performClick()

        // With no clicks the save is monthly and keeps "dd"; switch_repeat turns repetition off
        // and keeps the full ISO date; the list comes in id order.
        save("Monthly")
        save("Once", R.id.switch_repeat)
        assertEquals(listOf("%02d-%02d".format(today.monthValue, today.dayOfMonth), "%02d".format(today.dayOfMonth), today.toString()),
                db.getList(null).map { it.date })
        // With the alarm switch left off, no item gets a time.
        assertTrue(db.getList(null).all { it.time == "" })
    }
}
