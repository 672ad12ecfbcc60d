/*
 * Pairs a route string with a display label and a Compose vector icon.
 */
package com.lanrator.companion.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Destination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
