package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.protocol.ProtocolRequest

/**
 * Base of the authentication requests: each is a POST of its JSON parameters.
 */
open class AuthV4 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        coreRequest.method = Request.MethodType.POST
        coreRequest.header["Content-Type"] = "application/json; charset=utf-8"
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }
}
