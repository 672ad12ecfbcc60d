/*
 * The start example (README): does the host's part and no more. It starts the server stand-in,
 * lets Robolectric create the manifest's application and launch MainActivity, then prints what
 * the screen shows (the Compose semantics tree). Run: mvn -B test-compile exec:exec@start
 */
package com.lanrator.companion.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.lanrator.companion.MainActivity
import com.lanrator.companion.stubs.InMemoryAndroidKeyStore
import com.lanrator.companion.stubs.StubLanratorServer
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = InMemoryAndroidKeyStore.install()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubLanratorServer(mapOf("alice" to "wonderland")).start()
            println("Server stand-in: ${server.url} (user alice, password wonderland)")
            println("Its certificate's SHA-256: ${server.sha256}")
            val result = JUnitCore.runClasses(StartApp::class.java)
            server.stop()
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
