package com.lanrator.companion.ui.screens

import com.lanrator.companion.net.LocationDto

/** A history point with its stable, unique list key. */
data class KeyedLocation(val key: String, val point: LocationDto)

/** Whether the history screen shows its "no points yet" text. */
enum class PointsEmptyState { Hidden, NoPoints }

/** Only a finished load without an error and without points is empty. */
fun emptyPointsState(
    history: List<LocationDto>,
    loading: Boolean,
    message: String?,
): PointsEmptyState =
    if (history.isEmpty() && !loading && message == null) PointsEmptyState.NoPoints else PointsEmptyState.Hidden
