/*
 * Stand-in for the content servers the platform parts reach (a CDN for the resource loader, and
 * web pages for the in-app web view), installed on a StandInServer. It serves the files put in it
 * and counts each download.
 */
package com.galvivo.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PlatformRoutes(private val server: StandInServer) {
    /** Downloads of each path served so far. */
    val downloads = ConcurrentHashMap<String, AtomicInteger>()

    /** Serves [content] at [path] (GET) with [type]; answers its address. */
    fun file(path: String, content: ByteArray, type: String = "application/octet-stream"): String {
        server.route("GET", path) {
            downloads.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(content))
        }
        return server.url + path
    }

    fun downloads(path: String): Int = downloads[path]?.get() ?: 0
}
