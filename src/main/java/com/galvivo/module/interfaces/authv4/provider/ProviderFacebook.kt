/*
 * Declares the Facebook provider module, whose one call, shareDialog, takes an activity, a content
 * URI and a hashtag and is annotated for the main thread.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import androidx.annotation.MainThread
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFacebook : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_Facebook

    @MainThread
    fun shareDialog(activity: Activity, contentUrl: Uri, hashtag: String)
}
