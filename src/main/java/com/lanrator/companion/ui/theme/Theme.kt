/*
 * Wraps content in MaterialTheme, with the brand colour resource as primary and white on primary
 * in both the light and dark schemes. The caller decides whether to use the dark one.
 */
package com.lanrator.companion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.lanrator.companion.R

/** The app's Material 3 theme: light or dark scheme around the brand colour. */
@Composable
fun LanratorTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Read from resources during composition, so colour qualifiers such as night variants apply.
    val primary = colorResource(R.color.lanrator_primary)
    val colorScheme = if (darkTheme) {
        darkColorScheme(primary = primary, onPrimary = Color.White)
    } else {
        lightColorScheme(primary = primary, onPrimary = Color.White)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
