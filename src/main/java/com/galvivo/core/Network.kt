/*
 * Performs one blocking HTTP exchange for a Request on the calling thread; the status decides
 * success, and a timeout or other I/O failure becomes a Response with a Timeout or Failed result
 * and status 0.
 */
package com.galvivo.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Sends core requests over HttpURLConnection. A 2xx status is a success; any other status is a
 * failure that keeps the status and body.
 */
object Network {
    @JvmStatic
    fun sync(request: Request): Response {
        if (request.sendObserver) Logger.coreLog("[Network] $request")
        val response = try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = request.method.name
                // timeoutSeconds is in seconds, so the default 10 becomes 10000 ms for both the
                // connect and read limits.
                connection.connectTimeout = request.timeoutSeconds * 1000
                connection.readTimeout = request.timeoutSeconds * 1000
                request.header.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // A body on a GET is never written; only POST, PUT and DELETE send it.
                request.body?.let { body ->
                    if (request.method != Request.MethodType.GET) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body) }
                    }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val content = stream?.use { it.readBytes() }
                // The status line's null key is dropped, and repeated fields are joined by commas,
                // so two Set-Cookie values become one string.
                val header = connection.headerFields.filterKeys { it != null }
                    .mapValues { it.value.joinToString(",") }
                val result = if (status in 200..299) Result() else Result(Result.Code.Failed, "HTTP $status")
                Response(request, result, status, header, content)
            } finally {
                connection.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it must be caught first to be reported
            // as Timeout rather than Failed.
            Response(request, Result(Result.Code.Timeout, e.toString()))
        } catch (e: IOException) {
            Response(request, Result(Result.Code.Failed, e.toString()))
        }
        if (request.sendObserver) Logger.coreLog("[Network] $response")
        return response
    }
}
