package com.galvivo.protocol.chat

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import java.net.URLEncoder

/**
 * Base of the chat requests: [method] on the address [url] gives, with the request's protocol
 * fields (game index, channel and player ids) as its query; a POST sends the JSON parameters.
 */
open class ChatRequest(private val method: Request.MethodType, private val url: () -> String) : ProtocolRequest() {
    lateinit var response: ChatResponse
        private set

    /** The query text, already encoded. */
    protected open fun query(): String = ""

    protected fun query(vararg fields: Pair<String, Any>): String =
        fields.joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value.toString(), Charsets.UTF_8.name())}" }

    override fun toCoreRequest(): Request {
        val query = query()
        coreRequest.url = url() + if (query.isEmpty()) "" else "?$query"
        coreRequest.method = method
        if (method == Request.MethodType.POST) {
            coreRequest.header["Content-Type"] = "application/json; charset=utf-8"
            coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ChatResponse(coreResponse)
    }
}
