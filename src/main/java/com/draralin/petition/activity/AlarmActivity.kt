/*
 * Alarm screen opened from the alarm notification, with a Dday serialized under "item". It wakes
 * the device and shows over the lock screen, colors its layout from the item, and vibrates and
 * loops the default ringtone according to the item's flags. It also shows the title, the memo and
 * a full year-month-day date. The single button stops sound and vibration, shows an interstitial
 * ad if one has loaded, and closes the screen. As a BaseActivity, it also starts and binds
 * AlarmService while visible.
 */
package com.draralin.petition.activity

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.draralin.petition.R
import com.draralin.petition.model.Dday

import java.io.IOException
import java.util.Calendar

class AlarmActivity : BaseActivity() {

    private lateinit var mInterstitialAd:InterstitialAd
    lateinit var item: Dday

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        // API 27 and later use the activity methods, while older releases need the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }


        // The ad is loaded as soon as the screen opens, so it has time to be ready by the time the
        // alarm is dismissed.
        mInterstitialAd = InterstitialAd(applicationContext)
        mInterstitialAd.adUnitId = "YOUR_AD_UNIT_ID"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // The !! and the cast throw if the activity is started without a Dday under "item".
        item = intent.extras!!.getSerializable("item") as Dday
        // Any color value other than 0, 1 or 2 keeps the layout's own background.
        when (item.color) {
            0 -> findViewById<LinearLayout>(R.id.layout).setBackgroundColor(resources.getColor(R.color.red))
            1 -> findViewById<LinearLayout>(R.id.layout).setBackgroundColor(resources.getColor(R.color.purple))
            2 -> findViewById<LinearLayout>(R.id.layout).setBackgroundColor(resources.getColor(R.color.blue))
        }
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (item.vibrationType) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // The pattern waits 500 ms, vibrates 1000, waits 500 and vibrates 1000. Repeat
                // index 1 loops from the first vibration until cancel() is called.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(500,1000,500,1000), 1))
            else
                vibrator.vibrate(longArrayOf(500,1000,500,1000), 1)
        }


        // Uses the default ringtone rather than the alarm sound.
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(this, ringtone)
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
            // The player is always set up, but sound plays only when musicType is set and the
            // ringtone has loaded.
            if(item.musicType)
                mediaPlayer.start()
        } catch (e: IOException) {
            // Without a loadable ringtone the alarm only vibrates, if set.
        }


        findViewById<TextView>(R.id.textTitle).text = item.title
        findViewById<TextView>(R.id.textMemo).text = item.memo
        // Fills in a missing year or month from today. For example, a stored "3-7" shows the
        // current year followed by 03-07.
        val datetime = item.date.split("-")
        if (datetime.size == 3) {
            findViewById<TextView>(R.id.textDate).text = item.date
        } else if (datetime.size == 2) {
            val month = datetime[0]
            val day = datetime[1]
            findViewById<TextView>(R.id.textDate).text =
                    String.format("%04d-%02d-%02d",
                                  Calendar.getInstance().get(Calendar.YEAR), month.toInt(), day.toInt())
        } else if (datetime.size == 1) {
            val day = datetime[0]
            findViewById<TextView>(R.id.textDate).text =
                    String.format("%04d-%02d-%02d",
                                   Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, day.toInt())
        }

        findViewById<ImageButton>(R.id.fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (vibrator.hasVibrator()) {
                    vibrator.cancel()
                }
                if (mediaPlayer.isPlaying)
                    mediaPlayer.stop()
                // After release the player can't be used again, and finish() closes the screen
                // right after.
                mediaPlayer.release()
                if (mInterstitialAd.isLoaded)
                    mInterstitialAd.show()
                finish()
            }
        })
    }

    /**
     * Left empty so the back key can't dismiss the alarm, which leaves the button as the way out.
     */
    public override fun onBackPressed() {

    }
}
