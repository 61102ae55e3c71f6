package com.galvivo.core

/**
 * The answer to a [Request]: its result, the HTTP status, header fields and body.
 */
class Response(
    val request: Request,
    val result: Result,
    val httpStatusCode: Int = 0,
    val header: Map<String, String> = emptyMap(),
    val content: ByteArray? = null
) {
    val isSuccess: Boolean
        get() = result.isSuccess

    val contentString: String
        get() = content?.toString(Charsets.UTF_8) ?: ""

    override fun toString(): String = "Response($result, status=$httpStatusCode, content=$contentString)"
}
