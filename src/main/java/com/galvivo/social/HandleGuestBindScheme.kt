/*
 * Exchanges an authorization code and the dialog's code verifier for OAuth tokens. On success it
 * saves the uid, session token, peppermint and did passed in as the current login and clears the
 * stored peppermint guest entries. On failure it blanks the shared uid and session refs and puts
 * the server's code and message in the dialog's close parameters. The refs are then read again,
 * either to build a standalone account for the Repayment module when errorCode is "2300" or to
 * report the login, on the main dispatcher.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager
import com.galvivo.HiveActivity
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun handleGuestBindScheme(
    authorizationCode: String,
    dialog: SocialDialog,
    uid: Ref.ObjectRef<String>,
    uidSessionToken: Ref.ObjectRef<String>,
    peppermint: String,
    did: String,
    errorCode: String
) {
    // 이걸로 비회원 uid, session 변경한다.
    val protocol = Protocol { AcaGetAuthToken() }
    protocol.isAutoRefreshOauthToken = false
    protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getPeppermintInitAppId())
    protocol.setParam(HiveKeys.KEY_client_id, Configuration.getPrimaryClientId())
    protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
    protocol.setParam(HiveKeys.KEY_code, authorizationCode)
    // The verifier must be the one the dialog made for the authorize request that issued this
    // code, as the authorization code grant with a code verifier requires.
    protocol.setParam(HiveKeys.KEY_code_verifier, dialog.codeVerifier)
    val accessTokenResponse: AcaGetAuthToken.AcaGetAuthTokenResponse = protocol.request().response
    // A response flagged as a success but with a blank access token still takes the failure
    // branch.
    if (accessTokenResponse.isSuccess && !accessTokenResponse.accessToken
            .isBlank()
    ) {
        SocialAccount.accessToken = accessTokenResponse.accessToken
        SocialAccount.refreshToken = accessTokenResponse.refreshToken

        Property.INSTANCE.setValue(SocialKeys.UID, uid.element)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, uidSessionToken.element)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        Property.INSTANCE.setValue(SocialKeys.DID, did)
        AuthImpl.setPeppermintCurrentUid(uid.element)
        AuthImpl.setPeppermintCurrentSession(uidSessionToken.element)

        // 페퍼민트 게스트로 남겨둘 필요가 없어짐.
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
    } else {
        // Blanking the shared refs means the later login or repayment step gets empty values, not
        // the ones passed in.
        uid.element = ""
        uidSessionToken.element = ""
        // If building the JSON throws, closeParam keeps its previous value and the flow still goes
        // on.
        runCatching {
            val closeParam = JSONObject()
            closeParam.put("error_code", accessTokenResponse.resCode)
            closeParam.put("error_msg", accessTokenResponse.resMsg)
            dialog.closeParam = closeParam
        }
    }

    // Every other case reports through onC2SModuleLogin, including a failed exchange with blank
    // refs.
    if (HiveLifecycle.isStandAlone() && errorCode == "2300") {
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()
        // The vid fields are cleared, and uid and uidSession come from the refs, which are empty
        // after a failed exchange.
        account.vid = null
        account.uid = uid.element
        account.did = HiveLifecycle.getDid()
        account.vidSession = null
        account.oauthToken = SocialAccount
        account.uidSession = uidSessionToken.element
        withContext(Dispatchers.Main) {
            val repayment = HiveModuleManager.getHiveModule(
                Repayment::class.java.name
            ) as? Repayment
            // With no Repayment module, -12000 goes into closeParam only when it is non-null, and
            // the dialog closes at once.
            if (repayment != null) {
                // Here dismissal waits for the repayment callback, which syncs cookies first.
                repayment.showRepayment(HiveActivity.getRecentActivity(), account, {
                    CookieSyncManager.getInstance().sync()
                    dialog.dismiss()
                })
            } else {
                dialog.closeParam?.put("error_code", -12000)
                dialog.dismiss()
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            AuthImpl.onC2SModuleLogin(uid.element, uidSessionToken.element)
            CookieSyncManager.getInstance().sync()
            dialog.dismiss()
        }
    }
}
