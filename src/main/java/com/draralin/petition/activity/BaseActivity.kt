/*
 * Base for activities that talk to AlarmService. Each onStart both starts the service, so it keeps
 * running without a binding, and binds to it, while each onStop unbinds. mService is set only once
 * onServiceConnected runs, so reading it before that throws because it is lateinit.
 */
package com.draralin.petition.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity

import com.draralin.petition.AlarmService

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    lateinit var mService: AlarmService
    /**
     * True only between connect and disconnect or onStop.
     */
    private var mBound: Boolean = false

    /** Defines callbacks for service binding, passed to bindService()  */
    val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Bound to AlarmService, cast the IBinder and get the AlarmService instance
            val binder = service as AlarmService.LocalBinder
            mService = binder.service
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            mBound = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Start and bind to AlarmService
        Intent(this, AlarmService::class.java).also { intent ->
            startService(intent)
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unbinding does not stop the service, because onStart also started it.
        unbindService(connection)
        mBound = false
    }

}
