/*
 * Builds a new GetIdpUid protocol request on each call, through its no-argument constructor via
 * reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetIdpUid

object GetIdpUidRequestFactory : () -> ProtocolRequest {
  override fun invoke(): ProtocolRequest {
    return GetIdpUid::class.java.getDeclaredConstructor().newInstance()
  }
}
