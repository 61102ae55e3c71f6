package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * An authentication request that needs nothing beyond the plain answer: its address and JSON
 * parameters are set by the caller (AuthV4Network).
 */
internal open class AuthV4Call(private val url: String) : AuthV4() {
    lateinit var response: AuthV4Response
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = url
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthV4Response(coreResponse)
    }
}

/** The identity providers the game offers ("data.idp_list"). */
class Idp : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
    }

    lateinit var response: IdpResponse
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }

    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val idpList: JSONArray? = getContentJSONObject().optJSONObject("data")?.optJSONArray("idp_list")
    }
}

/** Ends the player's session on the server. */
internal class SignOut : AuthV4Call(UrlManager.AuthV4.signOut) {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }
}

/** Chooses one of two conflicting players. */
internal class SelectIdp : AuthV4() {
    @get:JvmName("response")
    lateinit var response: AuthV4Response
        private set

    fun getResponse() = response

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.selectIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthV4Response(coreResponse)
    }
}

/** Signs in with a developer's custom auth key. */
internal class CustomAuthSignInIdp : AuthV4() {
    lateinit var response: CustomAuthSignInIdpResponse
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.customAuthSignInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthSignInIdpResponse(coreResponse)
    }

    class CustomAuthSignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = getContentJSONObject().optJSONObject("data")
        val list: JSONArray? = getContentJSONObject().optJSONArray("list")
        val authorizationCode: String = getContentJSONObject().optString("authorization_code")
    }
}

/**
 * Links an identity provider's account to the player. The answer names the player that holds the
 * account ("data": player_id, idp_id, idp_user_id) and that player's token (the Authorization
 * header): another player's id means the account is bound elsewhere.
 */
internal class AuthIdp : AuthV4() {
    lateinit var response: AuthIdpResponse
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthIdpResponse(coreResponse)
    }

    class AuthIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = getContentJSONObject().optJSONObject("data")
    }
}

/** Links the player's saved game account by its token. */
internal class AuthIdpToken : AuthV4Call(UrlManager.AuthV4.connect)

/** Unlinks an identity provider's account from the player. */
internal class Disconnect : AuthV4Call(UrlManager.AuthV4.disconnect)

/** The player that holds an identity provider's account ("data.player_id"). */
internal class GetIdpUid : AuthV4Call(UrlManager.AuthV4.idpUid)
