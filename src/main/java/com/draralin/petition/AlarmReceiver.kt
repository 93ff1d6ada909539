/*
 * Turns each broadcast into exactly one startService call, with a single extra saying which case
 * it is.
 */
package com.draralin.petition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands AlarmService what reached it: a fired alarm (its type is the item's id), the ongoing
 * notification's Cancel action (type "cancel"), or the device's boot (every alarm is set again).
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val service = Intent(context, AlarmService::class.java)
        // Boot is checked first because its broadcast has no type; any other type that isn't
        // "cancel" must parse as an Int, or this throws.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            service.putExtra("restart", true)
        } else if (intent.type == "cancel") {
            service.putExtra("cancel", "cancel")
        } else {
            service.putExtra("id", intent.type!!.toInt())
        }
        context.startService(service)
    }
}
