/*
 * Builds a new Disconnect protocol request on each call by reflectively invoking its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Disconnect

object DisconnectRequestFactory : () -> ProtocolRequest {
  override fun invoke(): ProtocolRequest {
    return Disconnect::class.java.getDeclaredConstructor().newInstance()
  }
}
