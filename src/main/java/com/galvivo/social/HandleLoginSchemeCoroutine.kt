/*
 * Exchanges an authorization code for social access and refresh tokens, then hands the login
 * result to a block that runs on the main thread. On success the tokens go into SocialAccount, and
 * the uid, session token and peppermint are persisted and set as current in AuthImpl. On failure
 * the shared uid and session holders are blanked, and the server's error code and message are
 * attached to the dialog. Either way, the standalone account block runs when standalone mode is on
 * and errorCode is "2300"; otherwise LoginResultBlock runs.
 */
package com.galvivo.social

import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * uid and sessionToken are mutable holders shared with the caller, so blanking them on failure is
 * also seen by the caller and by the result blocks.
 */
internal class HandleLoginSchemeCoroutine(
    private val authorizationCode: String,
    private val dialog: SocialDialog,
    private val uid: Ref.ObjectRef<String>,
    private val sessionToken: Ref.ObjectRef<String>,
    private val peppermint: String,
    private val errorCode: String,
    private val params: JSONObject
) {
    suspend fun handleLogin() {
        val protocol = Protocol { AcaGetAuthToken() }
        protocol.isAutoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getPeppermintInitAppId())
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.getPrimaryClientId())
        protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
        protocol.setParam(HiveKeys.KEY_code, authorizationCode)
        // The dialog's verifier travels with the code, as in a PKCE code exchange.
        protocol.setParam(HiveKeys.KEY_code_verifier, dialog.codeVerifier)

        val res: AcaGetAuthToken.AcaGetAuthTokenResponse = protocol.request().response

        // A successful response with a blank access token still takes the failure branch.
        if (res.isSuccess && !res.accessToken.isBlank()) {
            SocialAccount.accessToken = res.accessToken
            SocialAccount.refreshToken = res.refreshToken
            Property.INSTANCE.apply {
                setValue(SocialKeys.UID, uid.element)
                setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken.element)
                setValue(SocialKeys.PEPPERMINT, peppermint)
                // writeProperties runs once, after all five values including the emptied guest
                // entries are set.
                setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
                setValue(SocialKeys.PEPPERMINT_GUEST, "")
                writeProperties()
            }
            AuthImpl.setPeppermintCurrentUid(uid.element)
            AuthImpl.setPeppermintCurrentSession(sessionToken.element)

            LoggerImpl.dL(
                "SocialDialog handleLoginScheme, uid : ${uid.element}"
            )
            // The session token itself is not written to the log
            LoggerImpl.dL(
                "SocialDialog handleLoginScheme, sessionToken : ${if (sessionToken.element.isNullOrEmpty()) "" else "****"}"
            )
            LoggerImpl.dL(
                "SocialDialog handleLoginScheme, peppermint : $peppermint"
            )
        } else {
            uid.element = ""
            sessionToken.element = ""
            // runCatching swallows any exception from building or assigning closeParam, so the
            // result dispatch below still runs.
            runCatching {
                val closeParam = JSONObject().apply {
                    put("error_code", res.resCode)
                    put("error_msg", res.resMsg)
                }
                dialog.closeParam = closeParam
            }
        }

        // Runs after both branches, so the result blocks receive blank uid and session values on
        // failure.
        if (HiveLifecycle.isStandAlone && errorCode == "2300") {
            // 스탠드 얼론 호출에 의한 계정 로그인 결과 연동
            val account = HiveLifecycle.getAccount()
            account.apply {
                vid = null
                uid = this@HandleLoginSchemeCoroutine.uid.element
                did = HiveLifecycle.getDid()
                setVidSession(null)
                // The SocialAccount object itself is assigned as the OAuth token holder.
                oauthToken = SocialAccount
                setUidSession(sessionToken.element)
            }
            // Only the result blocks switch to the main dispatcher; the token request above runs
            // in the caller's context.
            withContext(Dispatchers.Main) {
                account.StandAloneAccountBlock(dialog)
            }
        } else {
            withContext(Dispatchers.Main) {
                LoginResultBlock(uid, sessionToken, params, dialog)
            }
        }
    }
}
