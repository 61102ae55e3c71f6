/*
 * Reports the login first. It then either loads the scheme's redirect_uri under the social web
 * server in the same dialog, or, with no redirect, sends huawei, oppo and vivo providers to the
 * real-name check and closes the dialog for any other.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager
import com.galvivo.auth.AuthImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun handleLoginRedirect(
    uid: Ref.ObjectRef<String>,
    uidSessionToken: Ref.ObjectRef<String>,
    scheme: JSONObject,
    dialog: SocialDialog
) {
    AuthImpl.onC2SModuleLogin(uid.element, uidSessionToken.element)
    val nextUrl: String = scheme.optString("redirect_uri")
    if (nextUrl.length > 0) {
        // For example, redirect_uri "a/b" loads the server address followed by "/a/b".
        val socialUrl: String = UrlManager.SocialWeb.getServer() + "/" + nextUrl
        LoggerImpl.d("SOCIAL_URL_TEST", socialUrl)
        dialog.loadUrl(socialUrl)
    } else {
        // 유니버셜 버전의 경우 로그인 후 무조건 실명인증 단계를 거치지 않아도 된다.
        val name: String? =
            SocialV4ProviderAdapter.addedChinaProvider?.getServiceName() ?: ""
        // A missing China provider gives "", so it takes the else branch.
        when (name) {
            "huawei", "oppo", "vivo" -> {
                dialog.closeParam?.put("checkRealName", 0)
                dialog.handleSocialRequestCheckRealNameScheme(scheme)
            }

            else -> {
                CookieSyncManager.getInstance().sync()
                dialog.dismiss()
            }
        }
    }
}
