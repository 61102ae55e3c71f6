/*
 * Holds the state of one Hive protocol call: a core Request with headers, a JSON body for
 * parameters, and the OAuth token whose access token is mirrored into a header. Subclasses
 * override toCoreRequest to build the outgoing request and toResponse to read the result, both
 * driven by Protocol. The constructor stamps a protocol agent header and takes the current global
 * token. setOauthToken keeps the token field and the access-token header in step, setting or
 * removing both together.
 */
package com.galvivo.protocol

import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCheck
import org.json.JSONObject

/**
 * Hive Protocol 베이스 구현.
 *
 * Open Class <b>ProtocolRequest</b>
 */
open class ProtocolRequest {
    /** 코어로 전달할 Request 객체 */
    val coreRequest: Request = Request()

    /** Json형태로 전달할 파라미터를 설정하기 위한 변수 */
    protected val jsonBody = JSONObject()

    /** 인증에 사용할 토큰 */
    private var oauthToken: OauthToken? = null

    /**
     * 생성자
     */
    init {
        // Every request carries the protocol version from Information.Version in its agent header.
        coreRequest.header.put("HiveProtocol-Agent", "Hive_Protocol_v${Information.Version}")
        coreRequest.sendObserver = true

        // If there is no current token, or it has no access token, the header is left unset.
        setOauthToken(OauthToken.currentOauthToken)
    }

    /**
     * 지정된 파라미터가 request에 존재하는지 확인.
     *
     * @param key 검사에 대상이될 파라미터 키
     * @return 존재하는지의 여부를 리턴
     */
    internal fun hasParam(key: HiveKeys) = jsonBody.has(key.value)

    /**
     * OAuthToken 만료 시간을 체크
     *
     * @param margin 만료기간에 추가로 설정할 마진시간
     * @return 토큰이 만료되었는지 여부를 리턴
     */
    internal fun isExpireOauthToken(margin: Int = 0) = oauthToken?.isExpire(margin) ?: false

    /**
     * 지정된 파라미터가 request에 존재하지만 null 값인지 확인.
     *
     * @param key 검사에 대상이될 파라미터 키
     * @return null의 여부를 리턴
     */
    internal fun isNull(key: HiveKeys) = jsonBody.isNull(key.value)

    /**
     * OAuthToken 강제 갱신.
     *
     * ツ OAuthToken의 refresh를 기다린뒤 해당 값을 설정
     *
     * ツ OAuthToken이 없거나 refresh에 실패하면 null을 설정
     *
     * @return OAuthToken 갱신 성공 여부
     */
    internal fun refreshOauthToken(): Boolean {
        // A token whose refresh returns true is stored again so its new access token is written to
        // the header; a failed refresh, or no token at all, clears both the field and the header.
        oauthToken.let { token ->
            setOauthToken(
                if (token != null) {
                    if (token.refresh()) {
                        token
                    } else {
                        null
                    }
                } else {
                    null
                }
            )
        }

        // True only when a token existed, refresh succeeded and the refreshed token still has a
        // non-null access token.
        return oauthToken != null
    }

    /**
     * 헤더 설정.
     *
     * @param key 설정할 헤더 필드
     * @param value 설정할 value
     */
    internal fun setHeader(key: HiveKeys, value: String) = setHeader(key.value, value)

    /**
     * OAuthToken 설정.
     *
     * @param oauthToken 대상이될 [OauthToken] 객체
     */
    internal fun setOauthToken(oauthToken: OauthToken?) {
        val accessToken = oauthToken?.accessToken
        // A token without an access token counts as no token, so the field is never set while the
        // header is missing.
        if (accessToken != null) {
            this.oauthToken = oauthToken

            setHeader(HiveKeys.KEY_X_Access_Token, accessToken)
        } else {
            // 해당값이 없으면 클리어.
            this.oauthToken = null
            coreRequest.header.remove(HiveKeys.KEY_X_Access_Token.value)
        }
    }

    /**
     * 전달할 파라미터 설정.
     *
     * @param key 설정할 Key 값
     * @param value 설정할 value 값
     */
    internal fun setParam(key: HiveKeys, value: Any?) {
        // Uses the core put extension keyed by HiveKeys, while the string-keyed variant below uses
        // putCheck.
        jsonBody.put(key, value)
    }

    /**
     * ProtocolRequest 객체내부의 변수를 이용해 코어, coreRequest를 생성.
     */
    internal open fun toCoreRequest(): Request {
        try {
            // The body is pretty-printed with 4-space indent only for logging; a serialization
            // error is ignored so the request is still returned. The base version does not attach
            // jsonBody to the request.
            coreRequest.logBody = jsonBody.toString(4)
        } catch (ex: Exception) {
            // Do nothing.
        }

        return coreRequest
    }

    /**
     * coreResponse 객체를 ProtocolRequest 객체로 변환.
     *
     * @param coreResponse 코어에서 생성된 coreResponse 객체.
     */
    internal open fun toResponse(coreResponse: Response) {
    }

    /**
     * request 객체의 출력 스트링을 설정.
     */
    override fun toString(): String = coreRequest.toString()

    // 타입 래퍼.
    internal fun hasParam(name: String) = jsonBody.has(name)
    /**
     * Same checks and setters as the HiveKeys versions, but taking raw string keys.
     */
    internal fun isNull(name: String) = jsonBody.isNull(name)
    internal fun setHeader(name: String, value: String) { coreRequest.header.put(name, value) }
    internal fun setParam(name: String, value: Any?) { jsonBody.putCheck(name, value) }
}
