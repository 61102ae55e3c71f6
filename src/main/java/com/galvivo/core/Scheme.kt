package com.galvivo.core

import android.net.Uri

/**
 * A link a page opened that the web view does not load itself (a custom scheme): its scheme, host
 * and query parameters, the values as the link carries them (still URL-encoded).
 */
class Scheme(val uri: Uri) {
    val scheme: String? get() = uri.scheme
    val host: String? get() = uri.host
    val parameter: Map<String, Any?> = uri.encodedQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    override fun toString(): String = uri.toString()
}
