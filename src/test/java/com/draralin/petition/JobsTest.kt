/*
 * Drives the app's screens, database, alarm scheduling and notifications end to end under
 * Robolectric. Each test fills the database through DBLoader and calls bindAlarmService before
 * opening any activity or touching the service. It then checks what the screens show, what
 * AlarmManager holds and what DBLoader stores afterwards. Alarms reach the service the way Android
 * would deliver them: a PendingIntent is sent, AlarmReceiver turns it into startService, and
 * deliverStartedIntents hands that to onStartCommand. Robolectric gives each test a fresh app, so
 * ids start at 1 in every test.
 */
package com.draralin.petition

import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.RecyclerView

import com.draralin.countdown.db.DBLoader
import com.draralin.petition.activity.AlarmActivity
import com.draralin.petition.activity.DdayCountActivity
import com.draralin.petition.activity.DdaySettingsActivity
import com.draralin.petition.activity.MainActivity
import com.draralin.petition.model.Dday

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DBLoader(app)
    /**
     * A getter, so each use reads the alarms AlarmManager holds at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Music and vibration are always on; the returned id is the new row's, since lastId gives the
     * highest id.
     */
    private fun add(title: String, date: String, time: String = "", color: Int = 0, month: Boolean = false, year: Boolean = false): Int {
        db.addItem(title, "notes", date, time, color, true, true, month, year)
        return db.lastId()
    }

    /**
     * Measures and lays the list out at a fixed 480×800 before its rows are read as children; it
     * is called again after each reload so new data is bound.
     */
    private fun list(main: MainActivity): RecyclerView {
        val recycler = main.findViewById<RecyclerView>(R.id.recyclerView)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 800)
        return recycler
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsEveryStoredItem() {
        // A yearly item is stored as "MM-dd" with no year; dated today, it reads D-Day.
        add("Birthday", "%02d-%02d".format(LocalDate.now().monthValue, LocalDate.now().dayOfMonth), year = true)
        // Color 2 is checked below to give red D-text and the blue circle; tomorrow's plain date
        // gives D-1.
        val exam = add("Exam", LocalDate.now().plusDays(1).toString(), color = 2)
        bindAlarmService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val recycler = list(main)
        // Rows follow id order, so Birthday, added first, is child 0.
        assertEquals(2, recycler.childCount)
        val first = recycler.getChildAt(0)
        val last = recycler.getChildAt(1)
        assertEquals("Birthday", text(first, R.id.textTitle))
        assertTrue(text(first, R.id.textDate).startsWith(main.getString(R.string.every_year) + " "))
        assertEquals("D-Day", text(first, R.id.textDday))
        assertEquals(main.getColor(R.color.colorPrimary), first.findViewById<TextView>(R.id.textDday).currentTextColor)
        assertEquals("D-1", text(last, R.id.textDday))
        assertEquals(Color.RED, last.findViewById<TextView>(R.id.textDday).currentTextColor)
        // The first row hides its top line and the last row hides its bottom line, while the first
        // row keeps its bottom line.
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.topLine).visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.bottomLine).visibility)
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.bottomLine).visibility)
        assertEquals(R.drawable.ic_circle_blue, shadowOf(last.findViewById<View>(R.id.color).background).createdFromResId)
        // The banner container holds the one AdView, which stays empty here.
        assertEquals(1, main.findViewById<FrameLayout>(R.id.ad_view_container).childCount)

        // An item whose date is cleared shows neither a date nor D-text once load() reads the
        // table again.
        db.updateItem(exam, "Exam", "notes", "", "", 2, true, true, false, false)
        main.load()
        val undated = list(main).getChildAt(1)
        assertEquals("", text(undated, R.id.textDate))
        assertEquals("", text(undated, R.id.textDday))
    }

    @Test
    fun addSavesTheItemAndSchedulesItsAlarm() {
        bindAlarmService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(DdaySettingsActivity::class.java.name, open.component!!.className)
        // No extras means the settings screen adds a new item; the edit tests pass the item under
        // "item".
        assertNull(open.extras)

        val settings = Robolectric.buildActivity(DdaySettingsActivity::class.java, open).setup().get()
        settings.findViewById<EditText>(R.id.editTitle).setText("Trip")
        // With "3" in the date field, btnDate sets the date 3 days ahead, as the assertion below
        // shows.
        settings.findViewById<EditText>(R.id.editDate).setText("3")
        settings.findViewById<View>(R.id.btnDate).performClick()
        // The yearly repeat stores the date as "MM-dd", and the alarm switch makes the picker's
        // time get saved.
        settings.findViewById<View>(R.id.btnRepeatYear).performClick()
        settings.findViewById<View>(R.id.switch_alarm).performClick()
        settings.findViewById<TimePicker>(R.id.timePicker).hour = 7
        settings.findViewById<View>(R.id.btnSave).performClick()

        val item = db.getList(null).single()
        val date = LocalDate.now().plusDays(3)
        assertEquals("Trip", item.title)
        assertEquals("%02d-%02d".format(date.monthValue, date.dayOfMonth), item.date)
        assertEquals("07:00", item.time)
        assertTrue(item.yearType && !item.monthType && item.musicType && item.vibrationType)
        // Saving scheduled the alarm through the bound service, with no restart of the service.
        assertEquals(1, alarms.size)
        assertEquals(settings.getString(R.string.msg_save), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
    }

    @Test
    fun countScreenShowsTheTappedItem() {
        add("Exam", LocalDate.now().plusDays(1).toString())
        bindAlarmService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list(main).getChildAt(0).performClick()
        val open = shadowOf(main).nextStartedActivity

        val controller = Robolectric.buildActivity(DdayCountActivity::class.java, open).setup()
        val count = controller.get()
        // Advancing the clock by 200 ms lets the screen's ticking time run, so textTime holds an
        // HH:mm:ss value.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        val root = count.window.decorView
        assertEquals("Exam", text(root, R.id.textTitle))
        // The memo is shown under its label after a blank line.
        assertEquals(count.getString(R.string.memo) + "\n\nnotes", text(root, R.id.textMemo))
        assertEquals(LocalDate.now().plusDays(1).toString(), text(root, R.id.textDate))
        assertEquals("D-1", text(root, R.id.textDday))
        assertTrue(text(root, R.id.textTime).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))

        shadowOf(count).clickMenuItem(R.id.action_edit)
        val edit = shadowOf(count).nextStartedActivity
        assertEquals(DdaySettingsActivity::class.java.name, edit.component!!.className)
        assertEquals("Exam", (edit.getSerializableExtra("item") as Dday).title)
        // Edit opens the settings screen with the item and closes this one.
        assertTrue(count.isFinishing)
        controller.pause().stop().destroy()
        // After destroy the ticking must have stopped: text cleared by hand stays empty once the
        // clock advances.
        root.findViewById<TextView>(R.id.textTime).text = ""
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("", text(root, R.id.textTime))

        val up = Robolectric.buildActivity(DdayCountActivity::class.java, open).setup().get()
        shadowOf(up).clickMenuItem(android.R.id.home)
        assertTrue(up.isFinishing)
    }

    @Test
    fun editUpdatesAndDeleteRemovesTheItem() {
        val id = add("Exam", LocalDate.now().plusDays(5).toString(), "08:00")
        bindAlarmService()
        // Creating the service schedules every stored item that has a time.
        assertEquals(1, alarms.size)

        val edit = Robolectric.buildActivity(DdaySettingsActivity::class.java,
                Intent(app, DdaySettingsActivity::class.java).putExtra("item", db.DdayItem(id))).setup().get()
        val title = edit.findViewById<EditText>(R.id.editTitle)
        assertEquals("Exam", title.text.toString())
        title.setText("Final exam")
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Final exam", db.DdayItem(id)!!.title)
        assertEquals("08:00", db.DdayItem(id)!!.time)
        // Saving the edit keeps one alarm for the item rather than adding a second.
        assertEquals(1, alarms.size)

        val delete = Robolectric.buildActivity(DdaySettingsActivity::class.java,
                Intent(app, DdaySettingsActivity::class.java).putExtra("item", db.DdayItem(id))).setup().get()
        shadowOf(delete).clickMenuItem(R.id.action_delete)
        assertNull(db.DdayItem(id))
        // Deleting removes the row and cancels its alarm.
        assertEquals(0, alarms.size)
        assertEquals(delete.getString(R.string.msg_delete), ShadowToast.getTextOfLatestToast())
        assertTrue(delete.isFinishing)
    }

    @Test
    fun serviceSchedulesEveryAlarmAndCountsThem() {
        add("Exam", LocalDate.now().plusDays(5).toString(), "08:00")
        add("No alarm", LocalDate.now().plusDays(5).toString())
        val service = bindAlarmService()
        // Only the item with a time got an alarm.
        assertEquals(1, alarms.size)

        service.addAlarm(add("Trip", LocalDate.now().plusDays(9).toString(), "09:30"))
        assertEquals(2, alarms.size)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification shows the number of scheduled alarms, here 2, inside
        // brackets, and offers Cancel as its only action.
        assertEquals("[" + app.getString(R.string.msg_alarm_setting, 2) + "]", shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.cancel), notification.actions.single().title)

        // Yearly and monthly alarms go to their next time: never into the past, nor a period too far.
        val now = java.util.Calendar.getInstance().timeInMillis
        // An alarm is found by the type of the intent it will send, which holds the item id as
        // text, just as AlarmReceiver reads it.
        fun due(id: Int) = alarms.single { shadowOf(it.operation).savedIntent.type == id.toString() }.triggerAtTime
        for (date in listOf(LocalDate.now().plusDays(1), LocalDate.now().minusDays(1))) {
            // Tomorrow's day at 00:00 must fall less than 2 × 86400000 ms (two days) ahead;
            // yesterday's day at 23:59 lies in the past this period, so for it only "after now" is
            // checked.
            val time = if (date.isAfter(LocalDate.now())) "00:00" else "23:59"
            val yearly = add("Yearly", "%02d-%02d".format(date.monthValue, date.dayOfMonth), time, year = true)
            // A monthly item keeps only the two-digit day of the month.
            val monthly = add("Monthly", "%02d".format(date.dayOfMonth), time, month = true)
            service.addAlarm(yearly)
            service.addAlarm(monthly)
            for (id in listOf(yearly, monthly))
                assertTrue(due(id) > now && (time == "23:59" || due(id) < now + 2 * 86400000L))
        }
    }

    @Test
    fun firedAlarmRingsOnTheAlarmScreen() {
        val id = add("Exam", LocalDate.now().plusDays(5).toString(), "08:00", color = 2)
        add("Trip", LocalDate.now().plusDays(6).toString(), "09:00")
        val service = bindAlarmService()
        // Sending each alarm's PendingIntent plays the broadcast AlarmReceiver would get, in id
        // order, with Exam first.
        for (alarm in alarms.sortedBy { shadowOf(it.operation).savedIntent.type }) alarm.operation!!.send()
        deliverStartedIntents(service)
        // A fired alarm clears its item's time and leaves AlarmManager.
        assertEquals("", db.DdayItem(id)!!.time)
        assertEquals(0, alarms.size)

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ringing notification is posted under the item's id.
        val rung = shadowOf(manager).getNotification(id)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(rung.channelId).importance)
        val ring = shadowOf(rung.fullScreenIntent).savedIntent
        // ShadowMediaPlayer only prepares a data source it has media info for: here the default
        // ringtone, 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                ShadowMediaPlayer.MediaInfo(1000, 0))
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, ring).setup().get()
        val root = alarm.window.decorView
        assertEquals("Exam", text(root, R.id.textTitle))
        assertEquals("notes", text(root, R.id.textMemo))
        assertEquals(LocalDate.now().plusDays(5).toString(), text(root, R.id.textDate))
        // Color 2 turns into the blue background.
        assertEquals(alarm.getColor(R.color.blue), (root.findViewById<View>(R.id.layout).background as ColorDrawable).color)
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)

        // Back leaves the alarm screen open; the button stops the vibration and finishes the
        // screen.
        alarm.onBackPressed()
        assertFalse(alarm.isFinishing)
        root.findViewById<View>(R.id.fab).performClick()
        assertFalse(vibrator.isVibrating)
        assertTrue(alarm.isFinishing)
    }

    @Test
    fun cancelActionClearsEveryAlarm() {
        add("Exam", LocalDate.now().plusDays(5).toString(), "08:00")
        add("Trip", LocalDate.now().plusDays(9).toString(), "09:30")
        val service = bindAlarmService()
        assertEquals(2, alarms.size)

        // Cancel goes out with type "cancel": every alarm and every stored time are cleared, and
        // the service stops itself.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        deliverStartedIntents(service)
        assertEquals(0, alarms.size)
        assertEquals(0, db.getList("time != ''").size)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bootReschedulesTheStoredAlarms() {
        // Bound before the item exists, so nothing is scheduled until the boot broadcast makes the
        // service read the table again.
        val service = bindAlarmService()
        add("Exam", LocalDate.now().plusDays(5).toString(), "08:00")
        assertEquals(0, alarms.size)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        deliverStartedIntents(service)
        assertEquals(1, alarms.size)
    }

    @Test
    fun overlayPermissionIsAskedUntilCancelled() {
        bindAlarmService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Launching MainActivity shows the overlay permission dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnOk).performClick()
        val ok = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ok.intent.action)
        // OK opens the system overlay setting for this app's package, with request code 1000.
        assertEquals("package:com.draralin.petition", ok.intent.dataString)
        assertEquals(1000, ok.requestCode)

        shadowOf(main).clickMenuItem(R.id.action_request)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivityForResult.intent.action)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked: Dialog = ShadowDialog.getLatestDialog()
        asked.findViewById<View>(R.id.btnCancel).performClick()
        // Lets the work that the Cancel tap posted finish before the next launch.
        ShadowLooper.idleMainLooper()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // After Cancel, a later launch shows no new dialog: the latest dialog is still the
        // cancelled one.
        assertSame(asked, ShadowDialog.getLatestDialog())
    }

    @Test
    fun alarmViewOpensTheAlarmScreenThroughMain() {
        val id = add("Exam", LocalDate.now().plusDays(5).toString(), "08:00")
        val service = bindAlarmService()
        service.alarmView(db.DdayItem(id)!!)
        // alarmView does not open the alarm screen directly; it starts MainActivity, which
        // forwards the item to AlarmActivity.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, forwarded.component!!.className)
        assertEquals("Exam", (forwarded.getSerializableExtra("item") as Dday).title)

        // A new intent forwards the item again, but recreating the activity starts nothing more.
        main.newIntent(open)
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        main.recreate()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
