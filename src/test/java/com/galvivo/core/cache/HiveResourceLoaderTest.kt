/*
 * Drives HiveResourceLoader against CDN routes served by the test's local server. It checks three
 * things: a second load of the same URL is answered from the cache, a 404 reaches the failure
 * listener as its message, and a delay set beforehand holds the download back. Every test goes
 * through load, which turns the listener callbacks into a blocking call by idling until one of the
 * two callbacks has set the outcome.
 */
package com.galvivo.core.cache

import com.galvivo.SdkRun
import com.galvivo.stub.PlatformRoutes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Loading resources through HiveResourceLoader from the stand-in CDN. */
@RunWith(RobolectricTestRunner::class)
class HiveResourceLoaderTest : SdkRun() {
    private lateinit var cdn: PlatformRoutes

    @Before
    fun start() {
        cdn = PlatformRoutes(server)
    }

    /** Loads [url] and answers (data or null, failure message or null) once the listener heard. */
    private fun load(url: String): Pair<ByteArray?, String?> {
        // Stays null until either listener method runs, and idleUntil polls exactly that. A
        // failure with a null message still ends the wait, because the pair itself is non-null.
        var outcome: Pair<ByteArray?, String?>? = null
        HiveResourceLoader.loadResource(url, object : HiveResourceLoadingListener {
            override fun onLoadingComplete(url: String, data: ByteArray) { outcome = data to null }
            override fun onLoadingFailed(url: String, message: String?) { outcome = null to message }
        })
        idleUntil { outcome != null }
        return outcome!!
    }

    @Test
    fun aResourceLoadedTwiceIsDownloadedOnce() {
        val image = byteArrayOf(1, 2, 3, 4)
        val url = cdn.file("/cdn/twice.png", image, "image/png")
        assertArrayEquals(image, load(url).first)
        // The cache is written on the loader's threads just after the first answer.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 s. Without this wait the second load could race the cache
        // write and download again, so the download count would read 2.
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
        // The bound allows 100 ms of slack under the 1,000 ms delay set above.
        assertTrue(System.currentTimeMillis() - started >= 900)
        assertEquals(1, cdn.downloads("/cdn/delayed.png"))
    }
}
