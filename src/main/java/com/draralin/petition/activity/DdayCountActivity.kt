/*
 * Displays one Dday received as the "item" extra and keeps its clock and countdown text live.
 * onCreate fills the static views (background, title, memo, target date), then starts a Handler
 * loop whose Runnable reposts itself every 200 ms, refreshing the time via time() and the D-day
 * via d_day(). date() and d_day() read item.date in one of three shapes, chosen by yearType and
 * monthType. The edit menu hands the same item to DdaySettingsActivity and closes this screen.
 */
package com.draralin.petition.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.draralin.petition.R
import com.draralin.petition.model.Dday
import com.draralin.petition.utils.Util
import kotlinx.android.synthetic.main.activity_dday.*
import java.util.Calendar

class DdayCountActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the first post, and read by the Runnable, date(), d_day() and
     * time(), so none of them may run earlier.
     */
    lateinit var item: Dday
    lateinit var mElapsedTimeHandler: Handler
    /**
     * Each run reads the current time, updates the views and schedules itself again. The loop runs
     * until onDestroy removes it.
     */
    var mUpdateElapsedTime: Runnable = object : Runnable {
        override fun run() {
            val time = time(Calendar.getInstance()[Calendar.HOUR_OF_DAY], Calendar
                    .getInstance()[Calendar.MINUTE], Calendar
                    .getInstance()[Calendar.SECOND])
            textTime.text = time

            // An empty date splits into a single empty string, and toInt() would throw on it, so
            // the D-day is skipped.
            if (item.date != "") {
                d_day()
            }

            mElapsedTimeHandler.postDelayed(this, 200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dday)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Throws if the activity is started without extras, or if "item" is not a Dday.
        item = intent.extras!!.getSerializable("item") as Dday

        // Any color index other than 0, 1 or 2 leaves the layout's default background.
        when(item.color) {
            0 -> layout.setBackgroundColor(resources.getColor(R.color.red))
            1 -> layout.setBackgroundColor(resources.getColor(R.color.purple))
            2 -> layout.setBackgroundColor(resources.getColor(R.color.blue))
        }

        textTitle.text = item.title

        // The memo heading is added only when there is a memo; otherwise the view is set to the
        // empty memo.
        textMemo.text = if(item.memo != "")
                "${getString(R.string.memo)}\n\n${item.memo}"
            else item.memo

        if (item.date != "") {
            date()
        }

        mElapsedTimeHandler = Handler()
        mElapsedTimeHandler.postDelayed(mUpdateElapsedTime, 200)
    }

    override fun onDestroy() {
        // Stops the self-reposting clock, which would otherwise keep the closed screen alive.
        mElapsedTimeHandler.removeCallbacks(mUpdateElapsedTime)
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_dday_count, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> finish()
            R.id.action_edit -> {
                val intent = Intent(applicationContext, DdaySettingsActivity::class.java)
                // this.item is the Dday field; the unqualified item here is the MenuItem
                // parameter, which shadows it.
                intent.putExtra("item", this.item)
                startActivity(intent)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A one-off date is stored as "yyyy-MM-dd" and shown unchanged. A yearly date is "MM-dd" and a
     * monthly one is "dd". Both are expanded into their next full occurrence.
     */
    fun date() {
        val day = item.date.split("-")
        val calendar = Calendar.getInstance()

        if (!item.yearType and !item.monthType) {
            textDate.text = item.date
        } else {
            if (item.yearType) {
                // The stored month is 1-based, while Calendar.MONTH is 0-based. For example,
                // "03-15" gives month 2, so on June 10 (MONTH 5) the test fails and next year's
                // date is shown.
                val month = day[0].toInt() - 1
                val dayOfMonth = day[1].toInt()

                // Show this year's date while it has not passed yet, otherwise next year's
                if (calendar[Calendar.MONTH] <= month && (calendar[Calendar.MONTH] != month || calendar[Calendar.DATE] <= dayOfMonth))
                    // The stored "MM-dd" text is appended as is, after the zero-padded current
                    // year.
                    textDate.text = "${String.format("%04d", calendar[Calendar.YEAR])}-${item.date}"
                else {
                    calendar[Calendar.YEAR] = calendar[Calendar.YEAR] + 1
                    calendar[Calendar.MONTH] = month
                    calendar[Calendar.DATE] = dayOfMonth

                    textDate.text = String.format("%04d-%02d-%02d", calendar[Calendar.YEAR], calendar[Calendar.MONTH]+1, calendar[Calendar.DATE])
                }
            } else if (item.monthType) {
                val dayOfMonth = day[0].toInt()

                // A day already past this month moves to next month; December rolls into January,
                // with YEAR read back one higher. add() keeps today's day inside the shorter month,
                // so Jan 31 moves to February, not March.
                if (calendar[Calendar.DATE] > dayOfMonth) {
                    calendar.add(Calendar.MONTH, 1)
                }

                textDate.text = String.format("%04d-%02d-%02d", calendar[Calendar.YEAR], calendar[Calendar.MONTH]+1, dayOfMonth)
            }
        }
    }

    /**
     * Computes the D-day text with Util().getD_Day, always passing a 0-based month. If a yearly or
     * one-off date has the wrong number of parts, the method returns early and the previous text
     * stays.
     */
    fun d_day() {
        val day = item.date.split("-")

        if (!item.yearType and !item.monthType) {
            if (day.size != 3)
                return
            textDday.text = Util().getD_Day(day[0].toInt(), day[1].toInt()-1, day[2].toInt(), item.yearType, item.monthType)
        } else if (item.yearType) {
            if (day.size != 2)
                return
            textDday.text = Util().getD_Day(Calendar.getInstance()[Calendar.YEAR], day[0].toInt()-1, day[1].toInt(), item.yearType, item.monthType)
        } else {
            // A monthly date is measured against the current year and month, whatever today's day
            // is.
            textDday.text = Util().getD_Day(Calendar.getInstance()[Calendar.YEAR], Calendar.getInstance()[Calendar.MONTH], day[0].toInt(), item.yearType, item.monthType)
        }
    }

    fun time(hourOfDay: Int, minute: Int, second: Int): String {
        // Repeating dates show the time left until midnight instead of the current time
        if (item.yearType or item.monthType) {
            // For example, 22:15:30 gives 01:44:29 left until midnight.
            var h = 23 - hourOfDay
            var m = 59 - minute
            var s = 59 - second

            if (h == 24)
                h = 0
            if (m == 60)
                m = 0
            if (s == 60)
                s = 0

            return String.format("%02d:%02d:%02d", h, m, s)
        }

        // A one-off date shows the current time of day.
        return String.format("%02d:%02d:%02d", hourOfDay, minute, second)
    }
}
