/*
 * Turns a finished AuthIdp request into a player id, a provider user id, an idp id and player
 * info, and hands them to the wrapped callback. The result starts from AuthV4Network.toResultAPI.
 * Player info is built only when the transport result succeeds, the response succeeds and the JSON
 * has a data field. A read failure replaces the result with an invalid-data result but keeps the
 * values already read.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.AuthIdp
import com.galvivo.standalone.HiveLifecycle

internal class AuthV4NetworkGetAuthIdpCallback(
  private val callback: (
    ResultAPI,
    Long, String, String,
    AuthV4.PlayerInfo?
  ) -> Unit,
) : Function1<AuthIdp, Unit> {
  override fun invoke(authIdp: AuthIdp) {
    var resultAPI = AuthV4Network.toResultAPI(authIdp.response)


    var userId: String = ""
    var idpId: String = ""
    var playerId: Long = 0L
    var playerInfo: AuthV4.PlayerInfo? = null

    if (authIdp.response.result.isSuccess && authIdp.response.isSuccess && authIdp.response.contentJSONObject.has(
        "data"
      )
    ) {
      playerInfo = AuthV4.PlayerInfo()

      // An answer that can't be read is reported as invalid, with the values read so far
      try {
        LoggerImpl.i("[AuthV4Network] getAuthIdp, response - set playerId userId idpId")
        val data = authIdp.response.data

        if (data != null) {
          // With data null, the defaults of 0 and empty strings are kept and still stored in
          // player info.
          playerId = data.getLong(HiveKeys.KEY_player_id.value)
          userId = data.getString(HiveKeys.KEY_idp_user_id.value)
          idpId = data.getString(HiveKeys.KEY_idp_id.value)
        }

        playerInfo.playerId = playerId

        playerInfo.playerToken = authIdp.response.header["Authorization"]
          ?: throw Exception("player token is empty")
        playerInfo.did = HiveLifecycle.did ?: ""

        when (val providerType = ProviderType.getProviderType(idpId)) {
          null -> playerInfo.customProviderInfoData[idpId] =
            ProviderInfo(idpId, userId)
          else -> playerInfo.providerInfoData[providerType] =
            ProviderInfo(providerType, userId)
        }
      } catch (e: Exception) {
        LoggerImpl.w("[AuthV4Network] getAuthIdp response Exception: $e")
        // On failure, player info is still passed on, possibly partly filled, together with
        // whatever ids were read.
        resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $e")
      }
    }

    callback(resultAPI, playerId, userId, idpId, playerInfo)
  }

}
