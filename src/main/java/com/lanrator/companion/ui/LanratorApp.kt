/*
 * Picks the top-level screen from the view model's sign-in state and a saved route string. While
 * signed out, only Setup shows and there is no bottom bar. Signing in resets the route to the
 * first destination. Once signed in, the bar's items write the route, and the body shows History
 * for "history" and Status for any other value.
 */
package com.lanrator.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.lanrator.companion.ui.screens.HistoryScreen
import com.lanrator.companion.ui.screens.SetupScreen
import com.lanrator.companion.ui.screens.StatusScreen

/**
 * Order matters: the first entry is both the starting route and the screen a fresh sign-in lands
 * on.
 */
private val destinations = listOf(
    Destination(route = "status", label = "Status", icon = Icons.Filled.LocationOn),
    Destination(route = "history", label = "History", icon = Icons.AutoMirrored.Filled.List),
)

/** Setup until signed in; then Status and History under a bottom navigation bar. */
@Composable
fun LanratorApp(viewModel: AppViewModel) {
    // Held with rememberSaveable, so the selected tab survives activity recreation; it starts at
    // "status".
    var route by rememberSaveable { mutableStateOf(destinations.first().route) }
    Scaffold(
        bottomBar = {
            if (viewModel.loggedIn) {
                // The bar is composed only while signed in, so Setup has no way to jump to a tab.
                NavigationBar {
                    for (destination in destinations) {
                        // A tap only swaps the route string; there is no back stack to unwind.
                        NavigationBarItem(
                            selected = route == destination.route,
                            onClick = { route = destination.route },
                            icon = { Icon(destination.icon, contentDescription = null) },
                            label = { Text(destination.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // The sign-in check comes first, so a saved "history" route cannot show History while
            // signed out.
            when {
                !viewModel.loggedIn ->
                    SetupScreen(viewModel, onLoggedIn = { route = destinations.first().route })
                // Compared against the literal string, so renaming the destination's route without
                // changing this falls through to Status.
                route == "history" -> HistoryScreen(viewModel)
                else -> StatusScreen(viewModel)
            }
        }
    }
}
