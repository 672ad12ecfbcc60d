package com.lanrator.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanrator.companion.net.LocationDto
import com.lanrator.companion.ui.AppViewModel
import com.lanrator.companion.ui.Format
import com.lanrator.companion.ui.geocodeCacheKey

/**
 * Recent-points screen: a list with reverse-geocoded place names. A missing
 * name is simply left out so the coordinates stay visible.
 *
 * The empty state comes from [emptyPointsState]. A [AppViewModel.historyMessage]
 * (e.g. a failed refresh) renders as a line of text above the list.
 */
@Composable
fun HistoryScreen(viewModel: AppViewModel) {
    // With a Unit key, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadHistory()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "Recent points", style = MaterialTheme.typography.headlineSmall)
            IconButton(onClick = { viewModel.loadHistory(true) }) {
                Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "Refresh")
            }
        }

        HistoryMessage { viewModel.historyMessage }
        HistoryProgress { viewModel.historyLoading }
        HistoryEmpty(
            history = { viewModel.history },
            loading = { viewModel.historyLoading },
            message = { viewModel.historyMessage },
        )

        HistoryList(
            list = viewModel.history,
            placeNames = { viewModel.placeNames },
            loadPlaceName = { point -> viewModel.loadPlaceName(point) },
        )
    }
}

/**
 * The status line (e.g. a failed refresh), shown in the error color when a
 * message is present.
 *
 * Reads its [message] through a `() -> T` thunk so only this body tracks it.
 */
@Composable
private fun HistoryMessage(message: () -> String?) {
    val msg = message()
    if (msg != null) {
        Text(text = msg, color = MaterialTheme.colorScheme.error)
    }
}

/** A thin progress bar while (re)loading, instead of blocking the whole screen. */
@Composable
private fun HistoryProgress(loading: () -> Boolean) {
    if (loading()) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

/** Shown only when there is genuinely nothing to list. */
@Composable
private fun HistoryEmpty(
    history: () -> List<LocationDto>,
    loading: () -> Boolean,
    message: () -> String?,
) {
    if (emptyPointsState(
            history(),
            loading(),
            message(),
        ) == PointsEmptyState.NoPoints
    ) {
        Text(
            text = "No points yet. Location points will appear here after Lanrator reports one.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The newest-first list. [newestFirstKeyed] is computed once per history change,
 * giving each row a key so duplicate timestamp+coordinate entries stay distinct
 * yet stable across recompositions. LazyColumn lays out only the visible rows.
 *
 * Place names are read through the [placeNames] thunk inside each row.
 */
@Composable
private fun HistoryList(
    list: List<LocationDto>,
    placeNames: () -> Map<String, String>,
    loadPlaceName: (LocationDto) -> Unit,
) {
    // The keyed list is recomputed only when the list changes, not on every recomposition.
    val keyed = remember(list) { newestFirstKeyed(list) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // LazyColumn requires keys to be unique among the items. The "#n" suffixes from
        // newestFirstKeyed guarantee that even for identical entries.
        items(keyed, key = { it.key }) { location ->
            HistoryRow(
                key = location.key,
                point = location.point,
                placeName = placeNames()[geocodeCacheKey(location.point.lat, location.point.lon)],
                loadPlaceName = loadPlaceName,
            )
        }
    }
}

/**
 * Newest-first, keyed by `timestamp|lat|lon` with a `#n` suffix for repeats.
 */
fun newestFirstKeyed(history: List<LocationDto>): List<KeyedLocation> {
    // Counts how often each base key has appeared so far, so repeats get "#1", "#2" and so on. For
    // example, three identical points keyed "t|1.0|2.0" become "t|1.0|2.0", "t|1.0|2.0#1" and
    // "t|1.0|2.0#2".
    val seen = HashMap<String, Int>()
    // Numbering follows the reversed order, so the newest of a set of duplicates gets the bare
    // key. A newly appended duplicate takes it over and moves the older entry to "#1".
    return history.asReversed().map { point ->
        val base = "${point.timestamp ?: ""}|${point.lat}|${point.lon}"
        val seq = seen.getOrDefault(base, 0)
        seen[base] = seq + 1
        KeyedLocation(if (seq == 0) base else "$base#$seq", point)
    }
}

/**
 * One history entry: timestamp, resolved place, `lat, lon`, and battery line.
 * Keyed on [key] so reverse-geocoding runs once per distinct point.
 */
@Composable
private fun HistoryRow(
    key: String,
    point: LocationDto,
    placeName: String?,
    loadPlaceName: (LocationDto) -> Unit,
) {
    // This runs once per key while the row is composed. It runs again if the row scrolls out of
    // composition and back in.
    LaunchedEffect(key) { loadPlaceName(point) }

    Card {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = Format.serverTime(point.timestamp),
                style = MaterialTheme.typography.titleSmall,
            )
            if (placeName != null) {
                Text(text = placeName, style = MaterialTheme.typography.bodyMedium)
            }
            // This uses the default locale, so the decimal separator may be a comma.
            Text(
                text = "%.5f, %.5f".format(point.lat, point.lon),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = when {
                    point.batt == null -> "battery unknown"
                    // A null isCharging is treated as not charging.
                    point.isCharging == true -> "${point.batt}% (charging)"
                    else -> "${point.batt}%"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
