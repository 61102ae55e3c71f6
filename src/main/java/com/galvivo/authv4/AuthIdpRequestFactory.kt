/*
 * Builds a new AuthIdp protocol request on each call, through its no-argument constructor via
 * reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdp

object AuthIdpRequestFactory : () -> ProtocolRequest {
  override fun invoke(): ProtocolRequest {
    return AuthIdp::class.java.getDeclaredConstructor().newInstance()
  }
}
