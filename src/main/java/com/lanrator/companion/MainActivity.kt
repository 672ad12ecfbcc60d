/*
 * Hosts the Compose UI by getting the shared AppViewModel, turning its stored theme mode into a
 * light or dark flag and wrapping the app's root composable in the theme. The mode is collected as
 * state, so a theme change made anywhere recomposes the tree.
 */
package com.lanrator.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrator.companion.data.ThemeMode
import com.lanrator.companion.ui.AppViewModel
import com.lanrator.companion.ui.LanratorApp
import com.lanrator.companion.ui.theme.LanratorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val viewModel: AppViewModel = viewModel()
            val themeMode by viewModel.themeMode.collectAsState()
            // SYSTEM reads the device setting during composition, while LIGHT and DARK ignore it.
            val darkTheme = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            LanratorTheme(darkTheme = darkTheme) {
                LanratorApp(viewModel)
            }
        }
    }
}
