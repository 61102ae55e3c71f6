/*
 * Checks, through the state string HerculesHost records, whether SDK setup and guest sign-in reach
 * the Hercules library depending on Configuration.useHercules. HerculesHost is reset before each
 * test and the flag is switched off after it, because both outlive a single test.
 */
package com.galvivo.hercules

import com.galvivo.SdkRun
import com.galvivo.core.Configuration
import com.galvivo.standalone.HiveLifecycle
import herculeshost.HerculesHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hercules start-up through the manifest's initializer, a game's setup and guest sign-in. */
@RunWith(RobolectricTestRunner::class)
class HerculesInitializerTest : SdkRun() {
    @Before
    fun start() = HerculesHost.reset()

    @After
    fun stop() {
        Configuration.useHercules = false
    }

    @Test
    fun startUpLoadsTheLibraryAndHandsItTheDeviceAndPlayerIds() {
        Configuration.useHercules = true
        val playerId = setupAndSignIn().playerId
        // The expected string is built from the lifecycle's device id and the signed-in player's
        // id, so both must have been handed over.
        assertEquals("initialized=1 did=${HiveLifecycle.did} player=$playerId", HerculesHost.state())
    }

    @Test
    fun withHerculesOffTheLibraryIsNotCalled() {
        setupAndSignIn()
        val state = HerculesHost.state()
        // With the flag off, the host either was never touched (null) or reports nothing
        // initialized and no ids.
        assertTrue(state, state == null || state == "initialized=0 did=null player=null")
    }
}
