/*
 * Refreshes the current account's OAuth token if one exists, then requests the access token for
 * the listener.
 */
package com.galvivo.social

import com.galvivo.SocialHive
import com.galvivo.standalone.HiveLifecycle

class OauthAccessTokenRefresher(private val listener: SocialHive.AsyncRequestListener) {
    fun run() {
        HiveLifecycle.getAccount().getOauthToken()?.refresh()
        SocialHiveImpl.getOauthAccessToken(listener)
    }
}
