/*
 * Declares the reCAPTCHA module, whose one call may be made on any thread and hands a result code
 * and token to a listener.
 */
package com.galvivo.module.interfaces.authv4

import androidx.annotation.AnyThread
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleRecaptcha : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Google_Recaptcha

    @AnyThread fun executeRecaptcha(listener: (resultCode: Int, token: String) -> Unit)
}
