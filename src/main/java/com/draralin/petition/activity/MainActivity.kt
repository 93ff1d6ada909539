/*
 * Shows the saved Dday entries as a scrolling list and hosts a bottom adaptive banner ad. Entries
 * come from DBLoader and go into a DdayAdapter, and the list is reloaded on every resume. An
 * "item" extra in the launch intent, or in a later intent delivered to onNewIntent, is forwarded
 * to AlarmActivity. On API 23 and up, the activity asks for the draw-over-other-apps permission
 * through a dialog unless the user has cancelled it before, which is recorded under the "dialog"
 * preference. The menu offers the same permission screen, and both paths use request code 1000.
 */
package com.draralin.petition.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.draralin.countdown.db.DBLoader
import com.draralin.petition.R
import com.draralin.petition.adapters.DdayAdapter
import com.draralin.petition.model.Dday

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Created in onCreate. load() rebuilds it if it is still null, then gives it a fresh list on
    // every resume.
    private var adapter:DdayAdapter? = null

    // Assigned in onCreate before loadBanner reads it. Calling loadBanner earlier would throw
    // UninitializedPropertyAccessException.
    private lateinit var adView: AdView

    // Receives the return from the overlay-permission settings screen, which is opened with
    // request code 1000 from both the menu item and the permission dialog's OK button.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this)
            } else {
                TODO("VERSION.SDK_INT < M")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        // Settings.canDrawOverlays needs API 23, so older versions never see the permission
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDrawOverlayPermission()
        }

        try {

            // An "item" extra means this launch should open AlarmActivity for that item. Without
            // extras this stays null and nothing is forwarded; a recreated activity (with saved
            // state) has forwarded it already.
            var item = intent.extras?.getSerializable("item")

            if (item != null && savedInstanceState == null) {
                var intent = Intent(applicationContext, AlarmActivity::class.java)
                intent.putExtra("item", item)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        } catch (e: NullPointerException) {

        }

        // The AdView is added to its container before loadBanner runs. In onCreate the container
        // has usually not been laid out yet, so getAdSize falls back to the screen width.
        MobileAds.initialize(this)
        adView = AdView(this)
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
        adContainer.addView(adView)
        loadBanner()

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter = DdayAdapter(this)
        recyclerView.adapter = adapter

        // Opens the settings screen without an "item" extra.
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(applicationContext, DdaySettingsActivity::class.java)
                startActivity(intent)
            }
        })

        // The 5-pixel dead zone stops small scrolls from toggling the button. For example, dy = 3
        // leaves the button as it is, dy = 8 hides it and dy = -8 shows it again.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 5) {
                    if (fab.isShown) {
                        fab.hide()
                    }
                } else if (dy < -5) {
                    if (!fab.isShown) {
                        fab.show()
                    }
                }
            }
        })

    }

    // Runs when an intent reaches this already-running activity. The "item" extra is cast to Dday
    // and handed to AlarmActivity in a new task, the same way onCreate does for a first launch.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        var item = intent!!.extras!!.getSerializable("item") as Dday

        try {
            var intent = Intent(applicationContext, AlarmActivity::class.java)
            intent.putExtra("item", item)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: NullPointerException) {

        }
    }

    // Reloading here means entries added or changed in other screens appear when the user returns
    // to this list.
    override fun onResume() {
        super.onResume()

        load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_request -> {
                // Opens the system overlay-permission screen for this package. The result comes
                // back to onActivityResult with code 1000. The screen exists only from API 23 (M);
                // before that the permission is granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()))
                    startActivityForResult(intent, 1000)
                }
            }
        }
        // Every selection, including action_request, returns the superclass result.
        return super.onOptionsItemSelected(item)
    }

    // The unit id comes from a string resource and the size from getAdSize, and both must be set
    // before loadAd.
    private fun loadBanner() {
        adView.adUnitId = getString(R.string.benner_key)

        val adSize = getAdSize()
        adView.adSize = adSize

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad.
        adView.loadAd(adRequest)
    }


    // Example: with the container not laid out, a 1080-pixel-wide screen and density 2.75, the
    // width is 1080 / 2.75 = 392.7, which truncates to 392 dp.
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_container).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // The adaptive size API takes a width in dp, so the pixel width is divided by density, and
        // toInt drops the fraction.
        val adWidth = (adWidthPixels / density).toInt()

        // Get the best ad size for the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    // The adapter's whole list is replaced with the result of DBLoader.getList(null) on each call.
    fun load() {
        if (adapter == null) {
            adapter = DdayAdapter(this)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
        }

        adapter!!.setList(DBLoader(this).getList(null))
    }

    // The dialog appears only while the permission is missing and the "dialog" preference is not
    // true. After Cancel it no longer appears on launch, and the menu item becomes the only way to
    // reach the settings screen.
    @RequiresApi(Build.VERSION_CODES.M)
    fun checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            val defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val cancelled = defaultSharedPreferences.getBoolean("dialog", false)

            if (!cancelled) {
                permissionDialog()
            }
        }
    }

    // Builds the permission dialog from dialog_permission. OK opens the overlay settings screen
    // for result 1000, and Cancel records the refusal. Dismissing it any other way records
    // nothing, so it comes back on the next onCreate.
    private fun permissionDialog() {
        var dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()

        dialogView.findViewById<Button>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                var intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + applicationContext.getPackageName()))
                startActivityForResult(intent, 1000)
                dialog.dismiss()
            }
        })

        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // apply() writes the flag in the background, and checkDrawOverlayPermission reads
                // it on later launches.
                PreferenceManager
                    .getDefaultSharedPreferences(applicationContext)
                    .edit()
                    .putBoolean("dialog", true)
                    .apply()
                dialog.dismiss()
            }
        })

        dialog.show()
    }
}
