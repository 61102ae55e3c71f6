/*
 * Checks that Property keeps its values in a file under the app's files directory, with the
 * configured zone as a prefix on the file name, so one name holds separate values in each zone.
 * Each test runs HiveCoreInitializer before it makes any Property. The last test covers setValue
 * with a null value under each save option.
 */
package com.galvivo.base

import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PropertyTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedValueIsReadBackFromTheZonesFile() {
        HiveCoreInitializer().create(context)
        Configuration.zone = HiveZoneType.SANDBOX
        Property("game.dat").apply {
            setValue("player", "42")
            assertTrue(writeProperties())
        }
        // In the SANDBOX zone, the name game.dat is stored as sandbox_game.dat.
        assertTrue(File(context.filesDir, "sandbox_game.dat").exists())
        // A new Property instance reads the written file, so the value was saved and not only kept
        // in memory.
        assertEquals("42", Property("game.dat").getValue("player"))
    }

    @Test
    fun zoneChangeReloadsAnotherFile() {
        HiveCoreInitializer().create(context)
        Configuration.zone = HiveZoneType.SANDBOX
        val property = Property("zone.dat")
        property.setValue("key", "sandbox value")
        property.writeProperties()

        // After the switch to REAL, the same instance reads the REAL zone's file, which has no
        // such key.
        Configuration.zone = HiveZoneType.REAL
        assertNull(property.getValue("key"))
        assertEquals("default", property.getValue("key", "default"))

        // Back in SANDBOX the earlier value returns, so each zone's file keeps its own values.
        Configuration.zone = HiveZoneType.SANDBOX
        assertEquals("sandbox value", property.getValue("key"))
    }

    @Test
    fun nullValueFollowsTheSaveOption() {
        HiveCoreInitializer().create(context)
        val property = Property("options.dat")
        property.setValue("kept", "old")
        // With NotSave a null value is refused: false comes back and the old value stays.
        assertEquals(false, property.setValue("kept", null, Property.PropertySaveOption.NotSave))
        assertEquals("old", property.getValue("kept"))
        // With the default option, null is accepted and reads back as an empty string.
        assertTrue(property.setValue("kept", null))
        assertEquals("", property.getValue("kept"))
    }
}
