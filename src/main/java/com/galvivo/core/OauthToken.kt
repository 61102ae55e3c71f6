package com.galvivo.core

import androidx.annotation.WorkerThread
import java.io.Serializable

/**
 * 인증 토큰을 저장하고 재발급을 진행한다.
 */
@Suppress("PropertyName")
abstract class OauthToken : Serializable {
    companion object {
        /**
         * 현재 사용중인 토큰을 나타낸다.<br>
         * 저장되어있던 토큰이 삭제되거나 변경되는 경우 변경된다.
         */
        var currentOauthToken: OauthToken? = null
    }

    /**
     * 현재 사용중인 액세스 토큰. 값이 설정되면 [currentOauthToken]도 함께 갱신된다.
     */
    var accessToken: String? = null
        set(value) {
            field = value
            // Setting any instance's token makes that instance current; clearing it on any
            // instance clears currentOauthToken, even if another instance was current.
            currentOauthToken = if (field != null) {
                this
            } else {
                null
            }
        }

    /**
     * 토큰 재발급을 위해 사용하는 리프레시 토큰.
     */
    var refreshToken: String? = null

    /**
     * 현재 사용중인 액세스 토큰의 만료 여부를 확인한다. (JWT)
     *
     * ex) 만약 만료되었으면 `true`, 그렇지 않으면 `false`
     *
     * @param margin 만료시점에서 정해진 마진을 줬을때 토큰이 만료인지 아닌지 확인할 때 사용할 수 있다.
     * @return 토큰이 만료되었거나 확인할 수 없으면 `true`, 그렇지 않으면 `false`
     */
    fun isExpire(margin: Int = 0): Boolean {
        // A missing token, an expired token and a decode failure all count as expired.
        val jwtDecoded = runCatching {
            accessToken?.let { Jwt(it).isExpire(margin) } ?: true
        }.onFailure { exception ->
            Logger.w("JWT decoded Exception: $exception")
        }
        return jwtDecoded.getOrDefault(true)
    }

    /**
     * 세션을 갱신한다.
     * @return 세션이 정상적으로 갱신되면 `true`, 그렇지 않으면 `false`
     */
    @WorkerThread
    abstract fun refresh(): Boolean
}
