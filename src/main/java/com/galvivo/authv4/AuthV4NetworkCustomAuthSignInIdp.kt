/*
 * Signs a player in with a custom auth key and builds player info from the reply. It sends one
 * CustomAuthSignInIdp request carrying app, device and agreement fields plus a PKCE challenge.
 * From a successful reply it reads the player id, the token and the main and linked providers. It
 * then exchanges the returned authorization code, together with the matching verifier, through
 * AuthV4Network.oauthToken. The callback is called exactly once, with the result, the request
 * object, the player info, the refresh token and the idp id. A failed token exchange or unreadable
 * data sets player info to null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun customAuthSignInIdp(
  authKey: String,
  player: String,
  callback: (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?, String?) -> Unit,
) {
  // Starts as the sign-in result; it is replaced by the token-exchange result or by a parse-error
  // result when either of those fails.
  var resultAPI: ResultAPI
  var playerInfo: AuthV4.PlayerInfo? = null
  var idpId: String? = null
  var userId: String? = null
  var refreshToken: String? = null

  val protocol = Protocol { CustomAuthSignInIdp::class.java.getDeclaredConstructor().newInstance() }

  val did = HiveLifecycle.did

  // Stored agreement data is sent as a JSON array, or JSON null when absent or unparsable
  val agreementsJsonArray: JSONArray? =
    Property.INSTANCE.getValue("authv4.agreement_agreed_data").let {
      if (it.isNullOrBlank()) {
        null
      } else {
        try {
          JSONArray(it)
        } catch (e: Exception) {
          LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
          null
        }
      }
    }

  // PKCE pair: the challenge goes with sign-in, the verifier with the token exchange
  val codeVerifier = Crypto.generateCodeVerifier()
  val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

  // A failure while setting parameters is only logged, so the request is still sent with whatever
  // fields were set before the failure.
  try {
    protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
    protocol.setParam(HiveKeys.KEY_did, did)
    protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
    protocol.setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
    protocol.setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
    protocol.setParam(HiveKeys.KEY_os, Platform.platform)
    protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
    protocol.setParam(HiveKeys.KEY_country, Android.country)
    protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
    protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
    protocol.setParam(HiveKeys.KEY_agreement, agreementsJsonArray ?: JSONObject.NULL)
    protocol.setParam(HiveKeys.KEY_player, player)
    protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
    protocol.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
    protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")
  } catch (e: Exception) {
    LoggerImpl.w("[AuthV4Network] customAuthSignIn Exception: $e")
  }

  val idp = protocol.request()
  resultAPI = AuthV4Network.toResultAPI(idp.response)

  val idpResponse = idp.response

  // Only a successful reply is parsed; otherwise the callback gets the sign-in result with null
  // player info, refresh token and idp id.
  if (idpResponse.isSuccess) {
    try {
      playerInfo = AuthV4.PlayerInfo()
      // Missing data, a missing player_id or a missing Authorization header throws into the catch
      // below, which turns it into an invalid-data result with code -8.
      playerInfo.playerId = (idpResponse.data ?: throw Exception("player id is empty")).getLong("player_id")
      playerInfo.playerToken = idpResponse.header["Authorization"]
        ?: throw Exception("player token is empty")
      playerInfo.did = HiveLifecycle.did ?: ""

      userId = idpResponse.data?.getString("idp_user_id")
        ?: throw Exception("invalid provider user id.")
      idpId = idpResponse.data?.getString("idp_id")
        ?: throw Exception("invalid provider type.")

      // An idp id that ProviderType does not recognise is kept under its own string in
      // customProviderInfoData; a recognised one goes into providerInfoData by type.
      when (val providerType = ProviderType.getProviderType(idpId)) {
        null -> playerInfo.customProviderInfoData[idpId] = ProviderInfo(idpId, userId)
        else -> playerInfo.providerInfoData[providerType] = ProviderInfo(providerType, userId)
      }

      // The list holds further linked providers; each entry is parsed on its own, so one bad entry
      // is logged and skipped without losing the rest.
      idpResponse.list?.also {
        for (index in 0 until it.length()) {
          try {
            val idpData = it.getJSONObject(index)

            val providerUserId = idpData.getString("idp_user_id")
            val extraIdpId = idpData.getString("idp_id")

            when (val extraProviderType = ProviderType.getProviderType(extraIdpId)) {
              // Guest and auto entries are never recorded as linked providers.
              ProviderType.GUEST, ProviderType.AUTO -> {
                continue
              }

              else -> {
                // Entries whose user id is blank or exactly "-1" are skipped.
                if (providerUserId.isNullOrBlank() || "-1" == providerUserId) {
                  continue
                }

                when (extraProviderType) {
                  // Unrecognised ids that are blank are dropped rather than stored under an empty
                  // key.
                  null -> if (extraIdpId.isNotBlank()) {
                    playerInfo?.customProviderInfoData?.put(
                      extraIdpId,
                      ProviderInfo(extraIdpId, providerUserId)
                    )
                  }

                  else -> {
                    playerInfo?.providerInfoData?.put(
                      extraProviderType,
                      ProviderInfo(extraProviderType, providerUserId)
                    )
                  }
                }
              }
            }
          } catch (e: Exception) {
            // The log prints the whole list indented by four spaces, not just the failing entry.
            LoggerImpl.w("invalid provider info. : ${it.toString(4)}")
          }
        }
      }

      // The code from the sign-in reply is redeemed with the verifier generated above; the
      // challenge sent earlier was derived from this same verifier.
      val authResponse = AuthV4Network.oauthToken(idpResponse.authorizationCode, codeVerifier)

      val authResultAPI = AuthV4Network.toResultAPI(authResponse)
      if (authResultAPI.isSuccess) {
        playerInfo!!.accessToken = authResponse.accessToken
        refreshToken = authResponse.refreshToken
      } else {
        LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $authResultAPI")
        // A failed exchange discards the parsed player info and reports the token result in place
        // of the sign-in result.
        playerInfo = null
        resultAPI = authResultAPI
      }
    } catch (e: Exception) {
      val msg = "ResponseCustomAuthSignIn Exception: $e\n$idp"
      LoggerImpl.w(msg)
      // Clearing player info and refresh token keeps a partly filled object from reaching the
      // callback, but idpId keeps any value already read.
      playerInfo = null
      refreshToken = null
      resultAPI = ResultAPI(
        -8,
        ResultAPI.Code.AuthV4InvalidResponseData,
        "invalid player data. $msg"
      )
    }
  }

  callback(resultAPI, idp, playerInfo, refreshToken, idpId)
}
