/*
 * On logout, whatever the result, it resets lifecycle state, deletes the property file, clears the
 * initialize flag and resets auth memory.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

class ResetOnLogoutListener : AuthDataInterface.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI) {
        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()
        AuthImpl.isInitialize = false
        AuthImpl.memoryReset()
    }
}
