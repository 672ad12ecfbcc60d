package com.lanrator.companion.tracking

/** A single battery-level reading, attached to a posted fix. */
data class BatteryReading(val percent: Int, val charging: Boolean)
