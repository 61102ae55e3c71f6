/*
 * A provider-logout listener that only logs the logout result, in the blacklist-error path of
 * provider sign-in.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class ProviderLogoutLogger() : AuthV4ProviderAdapter.ProviderLogoutListener{
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d("[internalSignInProvider] blacklist error, provider logout result : $result")
    }
}
