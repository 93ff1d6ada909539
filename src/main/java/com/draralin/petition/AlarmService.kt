/*
 * Keeps one wake-up alarm for each D-day item whose time field is not empty, and runs as a
 * foreground service whose ongoing notification shows how many such items there are. onCreate and
 * a start with the "restart" extra reschedule the items from the database. A start carrying an
 * "id" extra posts the full-screen alarm notification for that item, clears its alarm through
 * removeAlarm, and reschedules the rest. Each alarm is a broadcast to AlarmReceiver that is told
 * apart by the intent's type, which holds the item id. Activities bind through LocalBinder to call
 * these methods directly.
 */
package com.draralin.petition

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.app.NotificationCompat

import com.draralin.countdown.db.DBLoader
import com.draralin.petition.activity.AlarmActivity
import com.draralin.petition.activity.MainActivity
import com.draralin.petition.model.Dday

import java.util.Calendar

class AlarmService : Service() {

    /**
     * One binder is shared by all clients, and its service property returns this running instance.
     */
    private val binder = LocalBinder()

    /**
     * Clients get the service object itself rather than a proxy, so this binder works only for
     * callers in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: AlarmService
            get() = this@AlarmService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    private lateinit var windowManager: WindowManager
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var mNotification: Notification
    private lateinit var alarmManager: AlarmManager

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing an ID that already exists does not create a second channel, so running this
            // on every onCreate is harmless.
            var mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            mNotificationManager.createNotificationChannel(mChannel)
        }


        //start
        var list = DBLoader(this).getList("time != ''")
        // Scheduling every timed item here brings the alarms back whenever the system creates the
        // service again.
        for (i in 0 until list.size)
            addAlarm(list[i].id)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent has no extras to act on, so nothing is scheduled or cancelled.
        if (intent == null) {
            return flags
        }
        var list = DBLoader(this).getList("time != ''")
        if (intent.getBooleanExtra("restart", false)) {
            for (i in 0 until list.size)
                addAlarm(list[i].id)
        } else {
            // Any non-null "cancel" value removes the alarm of every timed item. The id handling
            // below still runs afterwards.
            var action = intent.getStringExtra("cancel")
            if (action != null) {
                for (i in 0 until list.size)
                    removeAlarm(list[i].id)
            }

            // 0 is the default when the extra is missing, so it is treated as no item.
            val id = intent.getIntExtra("id", 0)
            if (id == 0)
                return flags

            // Stops here if the database has no item for this id.
            val item = DBLoader(this).DdayItem(id) ?: return flags

            alarmCallNotification(item)


            // The list is read again after alarmCallNotification, which calls removeAlarm for the
            // fired item, so the rescheduling below sees the database as it stands after that.
            list = DBLoader(this).getList("time != ''")
            for (i in 0 until list.size) {
                addAlarm(list[i].id)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Works out the next trigger from the item's date, which is year-month-day, month-day or day
     * alone, and its hour:minute time. It then schedules a wake-up broadcast and refreshes the
     * ongoing notification's count.
     */
    fun addAlarm(id: Int) {
        val item = DBLoader(this).DdayItem(id) ?: return

        // The trigger starts as the current time. Its fields fill in whatever the date leaves out,
        // and the instance also serves as "now" in the comparisons below.
        var calSet = Calendar.getInstance()
        var datetime = item.date.split("-")
        val timeSplit = item.time.split(":")

        var year = calSet.get(Calendar.YEAR)
        var month = calSet.get(Calendar.MONTH)
        var day = calSet.get(Calendar.DAY_OF_MONTH)
        val hour = timeSplit[0].toInt()
        val min = timeSplit[1].toInt()

        if (item.date == "")
            return

        // For a day-only date such as day 3 at 08:00, seen on the 10th, this month's date is
        // already past, so month goes up by one. The lenient Calendar rolls month 12 over into
        // January of the next year.
        if (datetime.size == 3) {
            year = datetime[0].toInt()
            // Calendar months are zero-based, so a stored month 3 becomes 2.
            month = datetime[1].toInt() - 1
            day = datetime[2].toInt()
        } else if (datetime.size == 2) {
            month = datetime[0].toInt() - 1
            day = datetime[1].toInt()
            // Moves to next year when this year's date and time are already past. For example, on
            // June 1 an alarm for March 10 goes to next year.
            if (Calendar.getInstance().apply { set(year, month, day, hour, min, 0) }.before(calSet))
                year += 1
        } else if (datetime.size == 1) {
            day = datetime[0].toInt()
            if (Calendar.getInstance().apply { set(year, month, day, hour, min, 0) }.before(calSet))
                month++
        }
        // Seconds are set to 0. Milliseconds keep the current time's value, because set() leaves
        // that field alone.
        calSet.set(year, month, day, hour, min, 0)

        val intent = Intent(applicationContext, AlarmReceiver::class.java)
        // The type makes each item's intent differ under Intent.filterEquals. With request code 0
        // this still gives one PendingIntent per item, and scheduling the same id again replaces
        // its earlier alarm.
        intent.type = id.toString()
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // setAndAllowWhileIdle lets the alarm fire while the device is idle in Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calSet.timeInMillis, pendingIntent)
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calSet.timeInMillis, pendingIntent)


        notification(DBLoader(this).getList("time != ''").size)
    }

    /**
     * Builds the same intent as addAlarm, with the same class, type and request code, so the
     * cancel matches the PendingIntent that the alarm was set with.
     */
    fun removeAlarm(id: Int) {
        DBLoader(this).alarmCancel(id)

        val intent = Intent(applicationContext, AlarmReceiver::class.java)
        intent.type = id.toString()
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)

        val list = DBLoader(this).getList("time != ''")
        // When no timed item is left, the ongoing notification goes away and the service stops
        // itself. Otherwise only the count is updated.
        if (list.size == 0) {
            mNotificationManager.cancel(R.string.app_name)
            stopForeground(true)
            stopSelf()
        } else {
            notification(list.size)
        }
    }

    /**
     * Posts or replaces the ongoing notification under the id R.string.app_name, the same id that
     * removeAlarm cancels. Its Cancel action sends AlarmReceiver a broadcast typed "cancel".
     */
    fun notification(size: Int) {
        val intent = Intent(applicationContext, AlarmReceiver::class.java)
        intent.type = "cancel"
        // FLAG_UPDATE_CURRENT keeps a single cancel PendingIntent and refreshes its extras on each
        // call.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_on_black_24dp)
                .setContentTitle(getString(R.string.alarm))
                .setContentText("[" + String.format(getString(R.string.msg_alarm_setting), size) + "]")
                .addAction(
                        0, // icon
                        getString(R.string.cancel),  // title
                        pendingIntent) // intent
        mNotification = mBuilder.build()
        // Called on every count change, so the service stays in the foreground while alarms
        // remain.
        startForeground(R.string.app_name, mNotification)
    }

    /**
     * Rings an item by posting a full-screen notification that opens AlarmActivity with the item
     * serialized under "item". It then clears the item's alarm.
     */
    fun alarmCallNotification(item: Dday) {
        val intent = Intent(applicationContext, AlarmActivity::class.java)
        intent.putExtra("item", item)
        // The item's id as request code keeps one PendingIntent per item, so an earlier
        // notification keeps opening its own item.
        val pendingIntent = PendingIntent.getActivity(this, item.id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mBuilder = NotificationCompat.Builder(applicationContext, ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(item.title)
                .setContentText(item.memo)
                .setFullScreenIntent(pendingIntent, true)
        val notification = mBuilder.build()

        // A channel's importance cannot be raised once created, so alarms have their own channel
        // next to the low one of the ongoing notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var mChannel = NotificationChannel(ALARM_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // The item id is the notification id, so a later alarm for the same item replaces the
        // earlier notification.
        mNotificationManager.notify(item.id, notification)

        // This may stop the service when the fired item was the last timed one.
        removeAlarm(item.id)
    }

    fun alarmView(item: Dday) {
        val mLayout = LinearLayout(this)
        val windowType: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        val lp = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT)
        windowManager.addView(mLayout, lp)

        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra("item", item)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)

        windowManager.removeView(mLayout)
    }

    companion object {
        /**
         * CHANNEL_ID carries the low-importance ongoing notification, and ALARM_CHANNEL_ID carries
         * the alarm notifications.
         */
        private const val CHANNEL_ID = "com.draralin.petition.channel"
        private const val ALARM_CHANNEL_ID = "com.draralin.petition.alarm"
        private const val CHANNEL_NAME = "d_channel_01"
    }
}
