/*
 * Passes the identity provider request straight through, returning its result, response and
 * provider types.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.Idp
import java.util.ArrayList

internal suspend fun idpFlow(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> {
    return AuthV4Network.idp()
}
