package com.lanrator.companion

import com.lanrator.companion.stubs.InMemoryAndroidKeyStore
import org.junit.BeforeClass

/** Robolectric creates the manifest's application before @Before: the keystore goes in first. */
abstract class AppTestBase {
    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = InMemoryAndroidKeyStore.install()
    }
}
