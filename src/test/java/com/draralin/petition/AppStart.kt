/*
 * Runs the app headless under Robolectric and saves a picture of its first screen. The two helpers
 * below do the service plumbing that the other tests use as well. bindAlarmService must run before
 * any activity binds, and deliverStartedIntents must run after anything that starts the service.
 */
package com.draralin.petition

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * Starts the app in its host here (README: mvn test -Dtest=AppStart): Robolectric launches the
 * activity that the manifest names as launcher, with AlarmService created and bound as Android
 * would, and writes the screen it shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Bound before launch, so the activity's bindService already gets the service's binder.
        bindAlarmService()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
                .setup().get()
        // Runs the work the activity posted to the main thread, so the screen that gets drawn is
        // the settled one.
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        // Uses the size that setup() gave the window; createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown: target/screen.png")
    }
}

/**
 * Android's part that Robolectric leaves out: every bindService gets this AlarmService's binder.
 */
fun bindAlarmService(): AlarmService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AlarmService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AlarmService::class.java), service.onBind(Intent()))
    return service
}

/**
 * Android's part that Robolectric leaves out: hands each intent that startService recorded to the
 * service's onStartCommand.
 */
fun deliverStartedIntents(service: AlarmService) {
    // Idling first lets pending broadcasts reach AlarmReceiver, whose startService calls are what
    // this loop drains.
    ShadowLooper.idleMainLooper()
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        // Every intent gets flags 0 and start id 1; the loop ends once no started intent is left.
        service.onStartCommand(intent, 0, 1)
    }
}
