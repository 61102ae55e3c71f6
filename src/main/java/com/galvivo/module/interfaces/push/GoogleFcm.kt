package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Firebase Cloud Messaging push module.
 */
interface GoogleFcm : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.push_Google_Fcm
}
