/*
 * Completes a guest login. On a successful login response, it exchanges the authorization code and
 * PKCE verifier for OAuth tokens on an IO coroutine, then stores the tokens and the guest session.
 * In standalone mode a refund user is sent to the repayment screen; everyone else has the login
 * data reported to the listener on the main thread. A failed login response is reported at once,
 * without starting a coroutine.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GuestLoginResultHandler(
    private val listener: SocialHive.AsyncRequestListener,
    private val verifier: String,
    private val guestLoginParam: SocialHive.GuestLoginParam
): (ResultAPI, GuestLogin) -> Unit {
    override fun invoke(resultApi: ResultAPI, guestLogin: GuestLogin) {
        if(resultApi.isSuccess) {
            CoroutineScope(Dispatchers.IO).launch {
                // Each branch below assigns both locals, so the repayment and login steps read one
                // pair; after a failed token exchange both are empty strings.
                var peppermintCurrentUid: String
                var peppermintCurrentSession: String

                val authorizationCode = guestLogin.getResponse().authorizationCode

                val oauthToken = Protocol(::AcaGetAuthToken)
                oauthToken.setAutoRefreshOauthToken(false)
                oauthToken.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getPeppermintInitAppId())
                oauthToken.setParam(HiveKeys.KEY_client_id, Configuration.getPrimaryClientId())
                oauthToken.setParam(HiveKeys.KEY_grant_type, "authorization_code")
                oauthToken.setParam(HiveKeys.KEY_code, authorizationCode)
                oauthToken.setParam(HiveKeys.KEY_code_verifier, verifier)
                // The token request runs synchronously on this IO coroutine, and its response
                // decides which branch sets the uid and session.
                val response: AcaGetAuthToken.AcaGetAuthTokenResponse = oauthToken.request().getResponse()

                // A success flag is not enough on its own: a blank access token also takes the
                // failure branch.
                if (response.isSuccess && response.accessToken.isNotBlank()) {
                    SocialAccount.setAccessToken(response.accessToken)
                    SocialAccount.setRefreshToken(response.refreshToken)

                    Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, guestLogin.getResponse().jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST))
                    Property.INSTANCE.writeProperties()

                    // The guest uid and session are saved only when AuthImpl already holds a
                    // non-blank uid; otherwise whatever AuthImpl holds is passed on unchanged.
                    if(AuthImpl.peppermintCurrentUid.isNotBlank()) {
                        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, AuthImpl.peppermintCurrentUid)
                        Property.INSTANCE.writeProperties()

                        if(guestLogin.getResponse().jsonResponseData.has(SocialKeys.PEPPERMINT_GUEST)) {
                            AuthImpl.peppermintCurrentSession = guestLogin.getResponse().jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
                            // The session value and the authorization code are removed from the
                            // response JSON, so the listener later receives only the remaining
                            // fields.
                            guestLogin.getResponse().jsonResponseData.remove(SocialKeys.PEPPERMINT_GUEST)
                            guestLogin.getResponse().jsonResponseData.remove(SocialKeys.AUTHORIZATION_CODE)
                        }
                    }
                    peppermintCurrentUid = AuthImpl.peppermintCurrentUid
                    peppermintCurrentSession = AuthImpl.peppermintCurrentSession
                }
                else {
                    // Even though the login call succeeded, a failed token exchange is reported as
                    // an invalid session with error code -9, and the server's code and message
                    // replace the response data.
                    resultApi.errorCode = -9
                    resultApi.setCode(ResultAPI.Code.SocialHIVEInvalidSession)
                    runCatching {
                        guestLogin.getResponse().jsonResponseData = JSONObject().also {
                            it.put("error_code", response.resCode)
                            it.put("error_msg", response.resMsg)
                        }
                    }
                    peppermintCurrentUid = ""
                    peppermintCurrentSession = ""
                }

                // A failed token exchange overwrites the code with SocialHIVEInvalidSession, so
                // only a successful exchange can reach the repayment branch.
                if (HiveLifecycle.isStandAlone && resultApi.code == ResultAPI.Code.RefundUser) {
                    // The lifecycle account gets the guest uid, session and tokens, and its vid is
                    // cleared, before it is passed to the repayment screen.
                    val repaymentAccount = HiveLifecycle.getAccount().also{
                        it.vid = null
                        it.uid = peppermintCurrentUid
                        it.did = HiveLifecycle.getDid()
                        it.vidSession = null
                        it.setOauthToken(SocialAccount)
                        it.uidSession = peppermintCurrentSession
                    }
                    // 환불 유저는 상환 화면을 거친 뒤 게스트 인증을 요청함
                    withContext(Dispatchers.Main) {
                        val hiveModule = HiveModuleManager.getHiveModule<Repayment>()
                        if (hiveModule != null) {
                            hiveModule.showRepayment(HiveActivity.getRecentActivity(), repaymentAccount) {
                                // After repayment, guest auth is requested again with the same
                                // guest uid and the original listener, so this handler does not
                                // call the listener itself.
                                SocialHiveImpl.requestGuestAuth(SocialHive.GuestAuthParam(guestLoginParam.guestUid), listener)
                            }
                        } else {
                            // Without the repayment module, the listener gets error -13 naming the
                            // missing library.
                            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"), null)
                        }
                    }
                }
                else {

                    withContext(Dispatchers.Main) {
                        // Module login runs before the listener is told; after a failed exchange
                        // it receives empty strings.
                        AuthImpl.onC2SModuleLogin(peppermintCurrentUid, peppermintCurrentSession)
                        listener.onComplete(resultApi, guestLogin.getResponse().jsonResponseData)
                    }
                }
            }
        }
        else {
            // A failed login response skips the token exchange and reports a network error with an
            // empty message.
            val result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, "")
            listener.onComplete(result, null)
        }
    }
}
