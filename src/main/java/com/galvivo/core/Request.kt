package com.galvivo.core

/**
 * One HTTP request of the core layer: address, method, header fields and body.
 */
class Request(var url: String = "", var method: MethodType = MethodType.POST) {
    enum class MethodType { GET, POST, PUT, DELETE }

    val header: MutableMap<String, String> = LinkedHashMap()

    var body: ByteArray? = null

    /** The body as it is written to the log. */
    var logBody: String? = null

    /** Logs the request and its response. */
    var sendObserver: Boolean = false

    var timeoutSeconds: Int = Configuration.connectTimeoutSeconds

    /** The same request sent to [mirrorUrl] instead of [url]. */
    fun copyMirrorInstance(mirrorUrl: String): Request = Request(mirrorUrl, method).also {
        it.header.putAll(header)
        it.body = body
        it.logBody = logBody
        it.sendObserver = sendObserver
        it.timeoutSeconds = timeoutSeconds
    }

    override fun toString(): String = "Request(${method.name} $url, header=$header, body=${logBody ?: body?.toString(Charsets.UTF_8)})"
}
