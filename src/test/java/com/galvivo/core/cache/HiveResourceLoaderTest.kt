package com.galvivo.core.cache

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.stub.PlatformRoutes
import com.galvivo.stub.StandInServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Loading resources through HiveResourceLoader from the stand-in CDN. */
@RunWith(RobolectricTestRunner::class)
class HiveResourceLoaderTest {
    private lateinit var server: StandInServer
    private lateinit var cdn: PlatformRoutes

    @Before
    fun start() {
        server = StandInServer()
        cdn = PlatformRoutes(server)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
    }

    @After
    fun stop() = server.close()

    /** Loads [url] and answers (data or null, failure message or null) once the listener heard. */
    private fun load(url: String): Pair<ByteArray?, String?> {
        var outcome: Pair<ByteArray?, String?>? = null
        HiveResourceLoader.loadResource(url, object : HiveResourceLoadingListener {
            override fun onLoadingComplete(url: String, data: ByteArray) { outcome = data to null }
            override fun onLoadingFailed(url: String, message: String?) { outcome = null to message }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return outcome!!
    }

    @Test
    fun aResourceLoadedTwiceIsDownloadedOnce() {
        val image = byteArrayOf(1, 2, 3, 4)
        val url = cdn.file("/cdn/twice.png", image, "image/png")
        assertArrayEquals(image, load(url).first)
        // The cache is written on the loader's threads just after the first answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (HiveResourceLoader.readCache(url) == null && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertArrayEquals(image, load(url).first)
        assertEquals(1, cdn.downloads("/cdn/twice.png"))
    }

    @Test
    fun aMissingResourceFailsWithTheServersAnswer() {
        assertEquals("HTTP 404", load(server.url + "/cdn/missing.png").second)
    }

    @Test
    fun aDelayHoldsDownloadsBackUntilItEnds() {
        val url = cdn.file("/cdn/delayed.png", byteArrayOf(5))
        HiveResourceLoader.delayed(1_000)
        val started = System.currentTimeMillis()
        assertArrayEquals(byteArrayOf(5), load(url).first)
        assertTrue(System.currentTimeMillis() - started >= 900)
        assertEquals(1, cdn.downloads("/cdn/delayed.png"))
    }
}
