package com.galvivo.core

import android.net.Uri

/**
 * A link to open that a page or banner handed on: its scheme, host, path and query parameters.
 * From a link a web view opened (a custom scheme), the values are as the link carries them (still
 * URL-encoded).
 */
class Scheme(val scheme: String?, val host: String?, val path: String?, val parameter: Map<String, Any?>, val url: String) {
    constructor(uri: Uri) : this(uri.scheme, uri.host, uri.path, uri.encodedQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }, uri.toString())

    val uri: Uri get() = Uri.parse(url)

    override fun toString(): String = url
}
