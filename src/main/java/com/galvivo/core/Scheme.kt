package com.galvivo.core

/**
 * A link that an SDK page or banner asks to open: its parts and its query parameters.
 */
class Scheme(val scheme: String?, val host: String?, val path: String?, val parameter: Map<String, String?>, val url: String) {
    override fun toString(): String = "Scheme($url)"
}
