package com.galvivo.core

import java.util.UUID

/**
 * The id that ties together the requests of one session (from one setup to the next); it goes
 * with each request's logs.
 */
object NetworkSessionDelimiter {
    var sessionId: String = UUID.randomUUID().toString()
        private set

    fun reset() {
        sessionId = UUID.randomUUID().toString()
    }
}
