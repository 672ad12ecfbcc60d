package com.lanrator.companion.data

/**
 * User-selectable app theme mode.
 *
 * - [SYSTEM] follows the device's light/dark setting (the default).
 * - [LIGHT] forces light mode regardless of the system setting.
 * - [DARK] forces dark mode regardless of the system setting.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
