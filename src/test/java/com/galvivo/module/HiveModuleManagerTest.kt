/*
 * Starts androidx.startup's InitializationProvider under the SDK's authority so that the
 * manifest's initializers run. It then checks HiveModuleManager's lookup by interface type.
 * HiveHercules resolves to a HerculesInitializer, discovering a second instance does not replace
 * it, and GoogleBase resolves to null.
 */
package com.galvivo.module

import androidx.startup.InitializationProvider
import com.galvivo.hercules.HerculesInitializer
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveHercules
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveModuleManagerTest {
    @Test
    fun startupRegistersModulesForTheTypedLookup() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")

        val hercules = HiveModuleManager.getHiveModule<HiveHercules>()
        // The instance found here is kept so the lookup after the duplicate discover can be
        // compared by identity.
        assertTrue(hercules is HerculesInitializer)
        // A second module under the same name keeps the first one.
        HiveModuleManager.discover(HerculesInitializer())
        assertSame(hercules, HiveModuleManager.getHiveModule<HiveHercules>())
        // A type nothing registered finds nothing.
        assertNull(HiveModuleManager.getHiveModule<GoogleBase>())
    }
}
