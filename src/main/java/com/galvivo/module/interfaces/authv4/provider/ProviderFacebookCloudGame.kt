/*
 * Declares the Facebook cloud game provider module: a connection check, a profile request that
 * returns an Int and answers through a ProfileListener, and a share dialog annotated for the main
 * thread.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import androidx.annotation.MainThread
import com.galvivo.SocialFacebook
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFacebookCloudGame: HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_FacebookCloudGame

    fun isConnected(): Boolean

    fun getMyProfile(listener: SocialFacebook.ProfileListener): Int

    @MainThread
    fun shareDialog(activity: Activity, contentUrl: Uri, hashtag: String)
}
