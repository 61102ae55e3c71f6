package com.galvivo.protocol

import com.galvivo.core.Request
import java.net.URLEncoder

/**
 * Base of the requests sent to [url] as [method], with the JSON parameters as the body of a
 * POST or PUT.
 */
abstract class JsonRequest(private val method: Request.MethodType = Request.MethodType.POST) : ProtocolRequest() {
    protected abstract val url: String

    /** [fields] as a URL query, each value encoded. */
    protected fun query(vararg fields: Pair<String, Any>): String =
        fields.joinToString("&") { (name, value) -> "$name=" + URLEncoder.encode(value.toString(), "UTF-8") }

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        coreRequest.method = method
        if (method == Request.MethodType.POST || method == Request.MethodType.PUT) {
            coreRequest.header["Content-Type"] = "application/json; charset=utf-8"
            coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        }
        return super.toCoreRequest()
    }
}
