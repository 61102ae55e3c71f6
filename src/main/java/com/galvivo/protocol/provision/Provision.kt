package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.AuthV4Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base of the provisioning requests: each is a POST of its JSON parameters to [url], answered
 * with an [AuthV4Response] ("result_code", "result_msg").
 */
abstract class Provision : JsonRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
    }
}

/** The game's metadata (country, company, client id, ...) read at setup. */
class MetadataInitInteraction : Provision() {
    override val url get() = UrlManager.Provision.metadataInitInteraction

    @get:JvmName("response")
    lateinit var response: MetadataInitInteractionResponse
        private set

    fun getResponse() = response

    override fun toResponse(coreResponse: Response) {
        response = MetadataInitInteractionResponse(coreResponse)
    }
}

/** The terms the player must agree to. */
class GetAgreement : Provision() {
    override val url get() = UrlManager.Provision.getAgreement

    lateinit var response: GetAgreementResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = getContentJSONObject().optJSONObject("data")
        val reviewUrl: String? = data?.optString("review_url")
        val hiveCountry: String? = data?.optString("hive_country")
        val agreementJsonArray: JSONArray? = data?.optJSONArray("agreement")
    }
}

/** The terms of the player's base account, when the agreement follows the account. */
class AgreementDetermineBasePlayer : Provision() {
    override val url get() = UrlManager.Provision.agreementDetermineBasePlayer

    lateinit var response: GetAgreement.GetAgreementResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = GetAgreement.GetAgreementResponse(coreResponse)
    }
}

/** The device's did and the mirror servers. */
class Integration : Provision() {
    override val url get() = UrlManager.Provision.integration

    lateinit var response: IntegrationResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = IntegrationResponse(coreResponse)
    }

    class IntegrationResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = getContentJSONObject().optJSONObject("data")
        val did: String? = data?.optString("did")
        val mirrorDomainJSONObject: JSONObject? = data?.optJSONObject("mirror_domain")
    }
}

/** Records the app's first download. */
class AddDownload : Provision() {
    override val url get() = UrlManager.Provision.addDownload

    @get:JvmName("response")
    lateinit var response: AuthV4Response
        private set

    fun getResponse() = response

    override fun toResponse(coreResponse: Response) {
        response = AuthV4Response(coreResponse)
    }
}

/** The current maintenance notices. */
class Maintenance : Provision() {
    override val url get() = UrlManager.Provision.maintenance

    lateinit var response: AuthV4Response
        private set

    override fun toResponse(coreResponse: Response) {
        response = AuthV4Response(coreResponse)
    }
}
