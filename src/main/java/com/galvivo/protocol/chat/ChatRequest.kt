package com.galvivo.protocol.chat

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest

/**
 * Base of the chat requests: [method] on the address [url] gives, with the request's protocol
 * fields (game index, channel and player ids) as its query; a POST sends the JSON parameters.
 */
open class ChatRequest(method: Request.MethodType, private val address: () -> String) : JsonRequest(method) {
    lateinit var response: ChatResponse
        private set

    /** The query text, already encoded. */
    protected open fun query(): String = ""

    override val url: String
        get() = query().let { address() + if (it.isEmpty()) "" else "?$it" }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ChatResponse(coreResponse)
    }
}
