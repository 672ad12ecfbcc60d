package com.lanrator.companion.tracking

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Chooses a [LocationSource] depending on whether Google Play Services is available. */
object LocationSourceFactory {

    /** Returns [FusedLocationSource] when Google Play Services is available and
     *  [PlatformLocationSource] otherwise. The polling [intervalSeconds] feeds only
     *  [PlatformLocationSource]. */
    fun create(context: Context, intervalSeconds: () -> Int): LocationSource {
        // Any status other than SUCCESS, such as an update being required, selects the platform
        // source.
        val gmsAvailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        return if (gmsAvailable) {
            FusedLocationSource(context)
        } else {
            // The interval is passed as a function, not a value, so later changes can still be
            // read.
            PlatformLocationSource(context, intervalSeconds)
        }
    }
}
