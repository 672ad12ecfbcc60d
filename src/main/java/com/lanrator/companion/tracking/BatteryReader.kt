package com.lanrator.companion.tracking

import android.content.Context
import android.os.BatteryManager

/** Reads the current battery level and charging state from the OS battery
 *  manager. Returns null when the level is unreadable, so a fix is posted
 *  without a battery position rather than with a bogus one. */
object BatteryReader {
    fun read(context: Context): BatteryReading? {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A level outside 0..100 is treated as unreadable and yields null, not a clamped
        // percentage.
        if (percent !in 0..100) return null
        return BatteryReading(percent = percent, charging = manager.isCharging)
    }
}
