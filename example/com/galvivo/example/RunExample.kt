package com.galvivo.example

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the example game as Android would: the manifest's InitializationProvider, then the Activity. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        Robolectric.buildActivity(ExampleGame::class.java).setup()
    }
}
