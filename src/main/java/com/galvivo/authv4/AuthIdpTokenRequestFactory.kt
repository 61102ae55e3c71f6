/*
 * Builds a new AuthIdpToken protocol request on each call by reflectively invoking its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdpToken

object AuthIdpTokenRequestFactory : () -> ProtocolRequest {
  override fun invoke(): ProtocolRequest {
    return AuthIdpToken::class.java.getDeclaredConstructor().newInstance()
  }
}
