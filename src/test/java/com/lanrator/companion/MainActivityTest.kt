package com.lanrator.companion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsSetup() {
        compose.onNodeWithText("Connect to Lanrator").assertExists()
        compose.onNodeWithText("Check server certificate").assertExists()
    }
}
