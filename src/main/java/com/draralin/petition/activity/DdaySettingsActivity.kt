/*
 * Edits one countdown entry, either a new one or the `Dday` passed in the "item" extra, and saves
 * it through `DBLoader`. `onCreate` wires every button and switch to two shared listeners, then
 * calls `load`, which fills the fields and resolves the stored date into `calendar` before the
 * date and time pickers are set up from it. The listeners flip the boolean flags, then call
 * `typeChange` or `selectColor` to redraw the selection state. On save, `mDate`, `mTime` and the
 * flags are written to the database, and alarms are removed or added through `mService` by row id.
 */
package com.draralin.petition.activity

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.draralin.countdown.db.DBLoader
import com.draralin.petition.R
import com.draralin.petition.model.Dday

import kotlinx.android.synthetic.main.activity_ddaysettings.*

import java.util.Calendar

class DdaySettingsActivity : BaseActivity() {

    /**
     * Only one of the three colour flags is true at a time; each colour button and `load` set all
     * three together.
     */
    private var mColorRed: Boolean = true
    private var mColorBlue: Boolean = false
    private var mColorPurple: Boolean = false
    /**
     * Alarm kinds. `mOnChangeListener` clears both when the alarm switch goes off, and turns both
     * on when the switch goes on with neither set.
     */
    private var mAlarmMusic: Boolean = false
    private var mAlarmVibration: Boolean = false
    /**
     * Repeat kinds. The repeat buttons keep at most one of these true; both false means no repeat.
     */
    private var mRepeatMonth: Boolean = true
    private var mRepeatYear: Boolean = false

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Always "yyyy-MM-dd" after `load`, kept in step by the date picker's listener; shortened only
     * into a local copy on save.
     */
    private var mDate: String = ""
    /**
     * "HH:mm" or an empty string, and empty means no alarm. `onCreate` and the save path both test
     * it for emptiness.
     */
    private var mTime: String = ""

    /**
     * Working date. `load` sets it, and the date picker starts from it.
     */
    private val calendar = Calendar.getInstance()
    private var dDayItem: Dday? = null

    /**
     * Setup order matters: `load` must run before `datePicker.init` and the time-picker logic,
     * because both read `calendar` and `mTime` as `load` left them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ddaysettings)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mInterstitialAd = InterstitialAd(applicationContext)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        switch_alarm.setOnCheckedChangeListener(mOnChangeListener)
        switch_repeat.setOnCheckedChangeListener(mOnChangeListener)
        btnAlarmMusic.setOnClickListener(mOnClickListener)
        btnAlarmVibration.setOnClickListener(mOnClickListener)
        btnRepeatMonth.setOnClickListener(mOnClickListener)
        btnRepeatYear.setOnClickListener(mOnClickListener)
        btnSave.setOnClickListener(mOnClickListener)
        btnPurple.setOnClickListener(mOnClickListener)
        btnBlue.setOnClickListener(mOnClickListener)
        btnRed.setOnClickListener(mOnClickListener)
        btnDate.setOnClickListener(mOnClickListener)
        time.setOnClickListener(mOnClickListener)

        // When there are no extras, `intent.extras!!` throws and `dDayItem` stays null, which puts
        // the screen in create mode instead of edit mode.
        try {
            dDayItem = intent.extras!!.getSerializable("item") as Dday
        } catch (e: NullPointerException) {
            dDayItem = null
        }

        load()

        // The change listener fires only on later user edits, so until then `mDate` keeps the
        // value formatted at the end of `load`.
        datePicker.init(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ) { view, year, monthOfYear, dayOfMonth ->
            mDate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
        }

        Log.d("DdayDebug", mDate)
        timePicker.setIs24HourView(true)

        // A stored time is expected as "H:M". Each part goes through `parseInt`, so any other
        // shape throws here.
        if (mTime.trim() == "") {
            timePicker.currentHour = 0
            timePicker.currentMinute = 0
        } else {
            val value = mTime.split(":").toTypedArray()
            timePicker.currentHour = Integer.parseInt(value[0])
            timePicker.currentMinute = Integer.parseInt(value[1])
        }

        // Registered after the picker is preset, so the preset itself does not overwrite `mTime`.
        timePicker.setOnTimeChangedListener { view, hourOfDay, minute -> mTime = String.format("%02d:%02d", hourOfDay, minute) }

        // Changing `switch_alarm.isChecked` here runs `mOnChangeListener` (registered above) if
        // the switch's state actually changes.
        if (mTime == "") {
            switch_alarm.isChecked = false
            alarmType.visibility = View.GONE
            time.visibility = View.GONE
            mTime = ""
        } else {
            switch_alarm.isChecked = true
            alarmType.visibility = View.VISIBLE
            time.visibility = View.VISIBLE
            // Normalises the stored time through the picker. For example, "7:5" becomes "07:05".
            mTime = String.format("%02d:%02d", timePicker.currentHour, timePicker.currentMinute)
        }

        if (!mRepeatMonth && !mRepeatYear) {
            switch_repeat.isChecked = false
            repeatType.visibility = View.GONE
        } else {
            switch_repeat.isChecked = true
            repeatType.visibility = View.VISIBLE
        }

        selectColor()
    }

    /**
     * The delete menu is inflated only in edit mode. Returning true without inflating leaves the
     * menu empty for a new entry.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (dDayItem == null) {
            return true
        }
        menuInflater.inflate(R.menu.menu_dday_up, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            R.id.action_delete -> {
                if (dDayItem == null) {
                    return true
                }
                // The alarm for this id is removed before the row is deleted.
                mService.removeAlarm(dDayItem!!.id)

                DBLoader(this@DdaySettingsActivity)
                    .deleteItem(dDayItem!!.id)
                Toast.makeText(applicationContext, getString(R.string.msg_delete), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shared handler for every clickable view, dispatched by view id.
     */
    private val mOnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.btnAlarmMusic -> {
                if (mAlarmMusic) {
                    mAlarmMusic = false
                } else {
                    mAlarmMusic = true
                }
                typeChange()
            }

            R.id.btnAlarmVibration -> {
                if (mAlarmVibration) {
                    mAlarmVibration = false
                } else {
                    mAlarmVibration = true
                }
                typeChange()
            }

            // Month and year repeat exclude each other. Turning off the last active one unchecks
            // `switch_repeat`, whose listener then hides `repeatType`.
            R.id.btnRepeatMonth -> {
                if (mRepeatMonth) {
                    mRepeatMonth = false
                    if (!mRepeatYear) {
                        switch_repeat.isChecked = false
                    }
                } else {
                    mRepeatMonth = true
                    if (mRepeatYear) {
                        mRepeatYear = false
                    }
                }
                typeChange()
            }

            R.id.btnRepeatYear -> {
                if (mRepeatYear) {
                    mRepeatYear = false
                    if (!mRepeatMonth) {
                        switch_repeat.isChecked = false
                    }
                } else {
                    mRepeatYear = true
                    if (mRepeatMonth) {
                        mRepeatMonth = false
                    }
                }
                typeChange()
            }


            R.id.btnRed -> {
                mColorRed = true
                mColorBlue = false
                mColorPurple = false
                selectColor()
            }

            R.id.btnBlue -> {
                mColorRed = false
                mColorBlue = true
                mColorPurple = false
                selectColor()
            }

            R.id.btnPurple -> {
                mColorRed = false
                mColorBlue = false
                mColorPurple = true
                selectColor()
            }

            // Moves the picker to today plus the number of days typed in `editDate`, or to today
            // if the field is empty. For example, "10" on March 5 gives March 15. Non-numeric text
            // makes `parseInt` throw.
            R.id.btnDate -> {
                val days = editDate.text.toString()
                val today = Calendar.getInstance()

                val offset = if (days == "") 0 else Integer.parseInt(days)

                datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + offset)
            }


            R.id.btnSave -> {
                // repeating dates are stored as "MM-dd" (yearly) or "dd" (monthly)
                val value = mDate.split("-").toTypedArray()
                // Only a full "yyyy-MM-dd" is shortened, into date, so mDate stays whole for a
                // later tap. Day 9 of month 7 becomes "07-09" for yearly or "09" for monthly. With
                // no repeat it is kept whole.
                var date = mDate
                if (value.size == 3) {
                    if (mRepeatYear) {
                        date = String.format("%02d-%02d", Integer.parseInt(value[1]), Integer.parseInt(value[2]))
                    } else if (mRepeatMonth) {
                        date = String.format("%02d", Integer.parseInt(value[2]))
                    }
                }

                val title = editTitle.text.toString()

                if (title.trim() == "") {
                    Toast.makeText(applicationContext, getString(R.string.hint_title), Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                } else {
                    // Colour is stored as an index: red 0, purple 1, blue 2. `load` reads it back
                    // with the same mapping.
                    if (dDayItem == null) {
                        // add
                        DBLoader(this@DdaySettingsActivity).addItem(
                            editTitle.text.toString(),
                            editMemo.text.toString(),
                            date,
                            mTime,
                            if (mColorRed) 0 else if (mColorPurple) 1 else 2,
                            mAlarmMusic,
                            mAlarmVibration,
                            mRepeatMonth,
                            mRepeatYear
                        )

                        // A new alarm is registered only when a time is set. It uses `lastId()`,
                        // read right after `addItem`, as the new row's id.
                        if (mTime != "") mService.addAlarm(
                            DBLoader(this@DdaySettingsActivity)
                                .lastId()
                        )
                    } else {
                        // The old alarm is removed only if the stored entry had a time. It is then
                        // re-added for the same id only if the new `mTime` is non-empty.
                        if (dDayItem!!.time != "")
                            mService.removeAlarm(dDayItem!!.id)

                        DBLoader(this@DdaySettingsActivity)
                            .updateItem(
                                dDayItem!!.id,
                                editTitle.text.toString(),
                                editMemo.text.toString(),
                                date,
                                mTime,
                                if (mColorRed) 0 else if (mColorPurple) 1 else 2,
                                mAlarmMusic,
                                mAlarmVibration,
                                mRepeatMonth,
                                mRepeatYear
                            )

                        if (mTime != "")
                            mService.addAlarm(dDayItem!!.id)
                    }

                    Toast.makeText(applicationContext, getString(R.string.msg_save), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Shared handler for the two switches. Any other id returns early and skips `typeChange`.
     */
    private val mOnChangeListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        when (button.id) {
            R.id.switch_alarm ->
                if (isChecked) {
                    alarmType.visibility = View.VISIBLE
                    time.visibility = View.VISIBLE
                    // Turning the alarm on takes the picker's current time. If no alarm kind is
                    // chosen, it defaults to both music and vibration.
                    mTime = String.format("%02d:%02d", timePicker.currentHour, timePicker.currentMinute)
                    if (!mAlarmMusic) {
                        if (!mAlarmVibration) {
                            mAlarmMusic = true
                            mAlarmVibration = true
                        }
                    }
                } else {
                    alarmType.visibility = View.GONE
                    time.visibility = View.GONE
                    // Turning the alarm off clears `mTime` and both kinds, so saving stores no
                    // alarm.
                    mTime = ""
                    mAlarmMusic = false
                    mAlarmVibration = false
                }

            R.id.switch_repeat ->
                if (isChecked) {
                    repeatType.visibility = View.VISIBLE
                    // Turning repeat on with no kind chosen defaults to monthly.
                    if (!mRepeatMonth) {
                        if (!mRepeatYear) {
                            mRepeatMonth = true
                            mRepeatYear = false
                        }
                    }
                } else {
                    repeatType.visibility = View.GONE
                    mRepeatMonth = false
                    mRepeatYear = false
                }

            else -> return@OnCheckedChangeListener
        }

        typeChange()
    }

    /**
     * Redraws the four toggle buttons from the flags; it has no side effects on state. Every flag
     * change above calls it afterwards.
     */
    private fun typeChange() {
        if (mAlarmMusic) {
            btnAlarmMusic!!.setBackgroundResource(R.drawable.ic_circle_background)
        } else {

            btnAlarmMusic!!.setBackgroundResource(R.drawable.ic_off_background)
        }

        if (mAlarmVibration) {
            btnAlarmVibration!!.setBackgroundResource(R.drawable.ic_circle_background)
        } else {

            btnAlarmVibration!!.setBackgroundResource(R.drawable.ic_off_background)
        }


        if (mRepeatMonth) {
            btnRepeatMonth!!.setBackgroundResource(R.drawable.ic_circle_background)
        } else {
            btnRepeatMonth!!.setBackgroundResource(R.drawable.ic_off_background)
        }

        if (mRepeatYear) {
            btnRepeatYear!!.setBackgroundResource(R.drawable.ic_circle_background)
        } else {
            btnRepeatYear!!.setBackgroundResource(R.drawable.ic_off_background)
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden colour markers keep their layout space.
     */
    private fun selectColor() {
        if (mColorRed) {
            red.visibility = View.VISIBLE
        } else {
            red.visibility = View.INVISIBLE
        }
        if (mColorBlue) {
            blue.visibility = View.VISIBLE
        } else {

            blue.visibility = View.INVISIBLE
        }
        if (mColorPurple) {
            purple.visibility = View.VISIBLE
        } else {
            purple.visibility = View.INVISIBLE
        }
    }


    /**
     * In edit mode, copies the entry into the fields and flags and turns its stored date into a
     * full date in `calendar`. In either mode, it ends by formatting `calendar` into `mDate`.
     */
    private fun load() {
        if (dDayItem != null) {
            editTitle.setText(dDayItem!!.title)
            editMemo.setText(dDayItem!!.memo)
            mDate = dDayItem!!.date
            mTime = dDayItem!!.time

            // A colour value other than 0, 1 or 2 leaves the default red selection in place.
            when(dDayItem!!.color){
                0 -> {
                    mColorRed = true
                    mColorBlue = false
                    mColorPurple = false
                }
                1 -> {
                    mColorRed = false
                    mColorBlue = false
                    mColorPurple = true
                }
                2 -> {
                    mColorRed = false
                    mColorBlue = true
                    mColorPurple = false
                }
            }

            mAlarmMusic = dDayItem!!.musicType
            mAlarmVibration = dDayItem!!.vibrationType
            mRepeatYear = dDayItem!!.yearType
            mRepeatMonth = dDayItem!!.monthType

            typeChange()

            // `calendar` is first set to today, so a new entry, or one with an empty date, ends
            // with today's date in `mDate`.
            val y = Calendar.getInstance().get(Calendar.YEAR)
            val m = Calendar.getInstance().get(Calendar.MONTH)
            val d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            calendar.set(y, m, d)

            // stored date is "yyyy-MM-dd", "MM-dd" (yearly) or "dd" (monthly); repeating ones resolve to the next occurrence
            if (mDate != "") {
                val value = mDate.split("-").toTypedArray()
                when (value.size) {
                    3 -> calendar.set(Integer.parseInt(value[0]), Integer.parseInt(value[1]) - 1, Integer.parseInt(value[2]))
                    // Yearly "MM-dd": stays in this year unless the day has passed. If today is
                    // March 20 (`m`=2, `d`=20), "03-25" resolves to this year and "03-15" to next
                    // year.
                    2 -> if (m < Integer.parseInt(value[0]) - 1 || (m == Integer.parseInt(value[0]) - 1 && d <= Integer.parseInt(value[1])))
                        calendar.set(y, Integer.parseInt(value[0]) - 1, Integer.parseInt(value[1]))
                    else
                        calendar.set(y + 1, Integer.parseInt(value[0]) - 1, Integer.parseInt(value[1]))

                    else -> if (d <= Integer.parseInt(value[0]))
                        // Monthly "dd": stays in this month unless the day has passed. On the
                        // 20th, "25" stays in this month and "15" moves to the next one.
                        // `Calendar` is lenient by default, so month 12 rolls over into January of
                        // the following year.
                        calendar.set(y, m, Integer.parseInt(value[0]))
                    else
                        calendar.set(y, m + 1, Integer.parseInt(value[0]))
                }
            }
        }

        // `Calendar.MONTH` is zero-based, so one is added here. For example, a `calendar` holding
        // July 9, 2024 (MONTH 6) gives "2024-07-09".
        mDate = String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))

    }
}
