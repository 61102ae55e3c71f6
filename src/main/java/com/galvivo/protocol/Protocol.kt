/*
 * Wraps one ProtocolRequest subclass instance and sends it through the core Network layer, adding
 * a token refresh before expiry, a mirror-server fallback, a timed duplicate request and a single
 * re-send after a 401. Control runs from request() or request(callback) into innerRequest, then
 * requestWithMirror, which calls retryNetwork once or twice, then refreshOauthTokenAndRequest, and
 * finally protocolRequest.toResponse fills the same object the caller gets back. Setters and
 * requests all act on the single instance protocolRequest, so parameters and headers should be set
 * before request is called. After a 401 re-send, autoRefreshOauthToken stays false for every later
 * request on this Protocol.
 */
package com.galvivo.protocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hive Protocol Manager
 *
 * Class <b>Protocol</b>
 *
 * @param createT [ProtocolRequest]를 상속받은 프로토콜 생성 closure
 */
class Protocol<T : ProtocolRequest>(createT: () -> T) {
    /**
     * T needs a no-argument constructor, or getDeclaredConstructor throws NoSuchMethodException
     * when the Protocol is created.
     */
    companion object {
        /**
         * Protocol 생성 함수
         *
         * @param T [ProtocolRequest]를 상속받은 클래스 이름
         */
        inline operator fun <reified T : ProtocolRequest> invoke() = Protocol { T::class.java.getDeclaredConstructor().newInstance() }
    }

    /**
     * 네트워크 오류 발생시 자동 재시도 기능
     *
     * Default [Configuration.retryNetwork]
     */
    var retryNetwork: Boolean = Configuration.retryNetwork

    /**
     * OauthToken 만료 60초 전 자동 갱신 기능
     *
     * Default <b>true</b>
     */
    var autoRefreshOauthToken: Boolean = true

    /**
     * [ProtocolRequest]를 상속받은 프로토콜 생성클래스 (request)
     */
    private var protocolRequest: T

    /**
     * [ProtocolRequest]를 상속받은 프로토콜 생성클래스 (response)
     */
    val protocol: T
        get() = protocolRequest

    /**
     * [T] 내부로 생성되는 genericObject
     */
    init {
        // Created once per Protocol, so repeated request() calls re-send the same object with
        // whatever the setters have put in it.
        protocolRequest = createT()
    }

    /**
     * 서버에 request 처리.
     */
    private fun innerRequest(): T {
        // The 60-second margin refreshes a token that is about to expire before sending. If the
        // refresh fails, setOauthToken(null) removes the access-token header and the request goes
        // out without it.
        if (autoRefreshOauthToken && protocolRequest.isExpireOauthToken(60)) {
            protocolRequest.refreshOauthToken()
        }

        // The final result after the connectivity check, the retry and the mirror fallback.
        val coreResponse = requestWithMirror(protocolRequest.toCoreRequest())

        // A 401 may trigger one refresh and a full re-send; toResponse always receives whichever
        // response came last.
        protocolRequest.toResponse(refreshOauthTokenAndRequest(coreResponse))

        return protocolRequest
    }

    /**
     * 메인서버 접근 장애시 Mirror서버 접근을 구현한 method.
     *
     * **주의**\
     * [Configuration.isMirrorUrlDirect] 가 활성화 일때는 바로 Mirror서버로 접근한다.
     *
     * @param coreRequest 서버에 보낼 request 객체
     */
    private fun requestWithMirror(coreRequest: Request): Response {
        val network = Platform.readNetworkType()
        // With no connection, a NotConnected response is built locally and no network call is
        // made.
        if (network == "notConnected") {
            val coreResponse = Response(
                request = coreRequest,
                result = Result(
                    code = Result.Code.NotConnected,
                    message = "Network not connected."
                )
            )
            Logger.protocolLog("[HiveProtocol] Network not connected. $coreResponse", Logger.LogType.Warning)
            return coreResponse
        }

        // Mirror Url Direct.
        var networkRequest: Request? = null
        // In direct mode the mirror request is used only when UrlManager returns a mirror for this
        // URL; otherwise networkRequest stays null and the normal path runs.
        if (Configuration.isMirrorUrlDirect) {
            networkRequest = UrlManager.getMirrorUrl(coreRequest.url)?.let { mirrorUrl ->
                coreRequest.copyMirrorInstance(mirrorUrl)
            }
        }

        var coreResponse = retryNetwork(coreRequest, networkRequest)
        // A set networkRequest means the mirror has already been tried, so a failure is returned
        // as it is, without a second mirror pass.
        if (coreResponse.isSuccess || networkRequest != null) {
            return coreResponse
        }

        // Mirror Url Retry.
        UrlManager.getMirrorUrl(coreRequest.url)?.let { mirrorUrl ->
            networkRequest = coreRequest.copyMirrorInstance(mirrorUrl)

            Logger.protocolLog("\n[HiveProtocol] Mirror Url: $mirrorUrl", Logger.LogType.Warning)
            // The toast is posted to the main looper because this code runs on the caller's or a
            // worker thread.
            if (Logger.logEnable) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(HiveCoreInitializer.initContext, "[HIVEProtocol] Mirror Url: $mirrorUrl", Toast.LENGTH_LONG).show()
                }
            }

            // The mirror becomes only the retry request, so in retry mode the main server is tried
            // first again and the mirror is used after a failure or the 5-second delay.
            coreResponse = retryNetwork(coreRequest, networkRequest)
        }

        // If no mirror URL exists, the first failed response is returned unchanged.
        return coreResponse
    }

    /**
     * 401 에러 발생시 OAuthToken 갱신후 request 처리.
     *
     * @param coreResponse OAuth 검사할 response 객체.
     */
    private fun refreshOauthTokenAndRequest(coreResponse: Response): Response {
        // Clearing the flag first limits each Protocol to one refresh-and-resend, so a second 401
        // from the re-sent request cannot loop.
        return if (autoRefreshOauthToken && coreResponse.httpStatusCode == 401) {
            autoRefreshOauthToken = false
            // Returns false when there was no token or its refresh failed; the original 401
            // response is then passed on.
            if (protocolRequest.refreshOauthToken()) {
                Logger.protocolLog("[HiveProtocol] Refresh OAuth-Token and 2nd Request.", Logger.LogType.Debug)

                // toCoreRequest returns the same Request object, now carrying the refreshed
                // access-token header, and it goes through the full mirror path again.
                requestWithMirror(protocolRequest.toCoreRequest())
            } else {
                coreResponse
            }
        } else {
            coreResponse
        }
    }

    /**
     * [retryNetwork]가 활성화된 경우 원 요청이 실패하거나 5초 안에 끝나지 않으면 retryRequest로 한 번 더 요청.
     *
     * @param coreRequest 서버에 보낼 request 객체
     * @param retryRequest 네트워크 에러시 재시도에 사용할 request 객체
     */
    private fun retryNetwork(coreRequest: Request, retryRequest: Request? = null): Response {
        // Thread A sends coreRequest. Thread B runs sendRetry either right away when A
        // fails or after 5000 ms while A is still running. The caller blocks until both threads
        // end.
        if (retryNetwork) {
            val tag = hashCode()

            val networkThreadA = RetryHandlerThread("httpRetryThread_$tag-A")
            // Daemon threads do not keep the process alive if a request hangs.
            networkThreadA.isDaemon = true

            val networkThreadB = RetryHandlerThread("httpRetryThread_$tag-B")
            networkThreadB.isDaemon = true

            runCatching {
                networkThreadA.start()
                networkThreadB.start()

                // The handlers are created after start, because the looper of a HandlerThread is
                // only ready once the thread is running.
                val handlerThreadA = networkThreadA.getThreadHandler()
                val handlerThreadB = networkThreadB.getThreadHandler()
                val retryNotSent = AtomicBoolean(true)
                val sendRetry = Runnable { // retry network.
                    // getAndSet(false) lets only the first of the two posted runnables (the one
                    // posted on failure or the delayed one) send the retry; the other one does
                    // nothing.
                    if (retryNotSent.getAndSet(false)) {
                        val retryResponse = Network.sync(
                            request = retryRequest ?: coreRequest
                        )
                        // B's response is preferred by the return, so once a retry has run its
                        // result is used even if A finishes later with success.
                        networkThreadB.response = retryResponse

                        networkThreadA.quit()
                        networkThreadB.quit()
                    }
                }

                if (!handlerThreadA.post {
                        val coreResponse = Network.sync(
                            request = coreRequest
                        )
                        // Quitting B's looper drops the pending 5-second retry when A succeeds
                        // first; a retry that has already started still runs to its end.
                        if (coreResponse.isSuccess) {
                            networkThreadB.quit()
                        } else {
                            // Request network retry.
                            handlerThreadB.post(sendRetry)
                        }

                        networkThreadA.response = coreResponse

                        networkThreadA.quit()
                    }) {
                    Logger.protocolLog("[HiveProtocol] retryNetwork ${tag}-A handler post failed.", Logger.LogType.Warning)
                }
                if (!handlerThreadB.postDelayed(sendRetry, 5000L)) {
                    Logger.protocolLog("[HiveProtocol] retryNetwork ${tag}-B handler postDelayed failed.", Logger.LogType.Warning)
                }

                // join waits until any running Network.sync on either thread returns; an
                // InterruptedException is swallowed.
                runCatching { networkThreadA.join() }
                runCatching { networkThreadB.join() }
            }.onFailure {
                Logger.protocolLog("[HiveProtocol] retryNetwork $tag Exception: $it", Logger.LogType.Warning)
            }
            runCatching { networkThreadA.interrupt() }
            runCatching { networkThreadB.interrupt() }

            // Example: A succeeds in 2 s, so B never sends and A's response is returned; A fails,
            // so B's retry response is returned; if neither thread stored anything, a Failed
            // result is built.
            return networkThreadB.response ?: networkThreadA.response ?: Response(
                request = coreRequest,
                result = Result(code = Result.Code.Failed)
            )
        }

        // Without retry there is one synchronous call, going to the mirror when one was passed in.
        return Network.sync(retryRequest ?: coreRequest)
    }

    /**
     * 지정된 파라미터가 request에 존재하는지 확인.
     *
     * @param key 검사에 대상이될 파라미터 키
     * @return 존재하는지의 여부를 리턴
     */
    fun hasParam(key: HiveKeys): Boolean = protocolRequest.hasParam(key)

    /**
     * 지정된 파라미터가 request에 존재하지만 null 값인지 확인.
     *
     * @param key 검사에 대상이될 파라미터 키
     * @return null의 여부를 리턴
     */
    fun isNull(key: HiveKeys): Boolean = protocolRequest.isNull(key)

    /**
     * 서버에 request 처리.
     */
    fun request(): T = innerRequest()

    /**
     * 서버에 request 처리 (비동기).
     *
     * **주의**\
     * callback은 요청을 처리한 별도 스레드에서 호출된다.
     *
     * @param callback 결과를 받을 함수 (<b>value</b> = [ProtocolRequest]를 상속받은 프로토콜 클래스)
     */
    fun request(callback: (value: T) -> Unit) {
        val tag = hashCode()

        // Each asynchronous call gets its own thread, which quits after the callback returns.
        val networkThread = HandlerThread("ProtocolRequestThread_$tag")
        networkThread.isDaemon = true
        networkThread.start()

        Handler(networkThread.getLooper()).post {
            val response = innerRequest()

            // The callback runs on this request thread, not on the caller's thread.
            callback(response)

            networkThread.quit()
        }
    }

    /**
     * 해더 파라미터를 요청, 설정.
     *
     * @param key 설정할 헤더 필드
     * @param value 설정할 value
     * @return [ProtocolRequest]를 상속받은 프로토콜 생성 클래스 (request) 를 리턴
     */
    fun setHeader(key: HiveKeys, value: String): Protocol<T> {
        // Changes the same request object that request() sends, and returns this so calls can be
        // chained.
        protocolRequest.setHeader(key, value)
        return this
    }

    /**
     * OAuthToken 설정.
     *
     * @param token 대상이될 [OauthToken] 객체
     * @return [ProtocolRequest]를 상속받은 프로토콜 생성 클래스 (request) 를 리턴
     */
    fun setOauthToken(token: OauthToken): Protocol<T> {
        protocolRequest.setOauthToken(token)
        return this
    }

    /**
     * 바디 파라미터 설정.
     *
     * @param key 설정할 Key 값
     * @param value 설정할 value 값
     * @return [ProtocolRequest]를 상속받은 프로토콜 생성 클래스 (request) 를 리턴
     */
    fun setParam(key: HiveKeys, value: Any?): Protocol<T> {
        protocolRequest.setParam(key, value)
        return this
    }

    /**
     * request 객체의 출력 스트링을 설정.
     *
     * @return String 으로 리턴
     */
    override fun toString(): String {
        return protocolRequest.toString()
    }

    // 타입 래퍼.
    fun hasParam(name: String): Boolean = protocolRequest.hasParam(name)
    /**
     * The string-keyed variants forward to the matching ProtocolRequest methods for keys that have
     * no HiveKeys entry.
     */
    fun isNull(name: String): Boolean = protocolRequest.isNull(name)
    fun setHeader(name: String, value: String): Protocol<T> {
        protocolRequest.setHeader(name, value)
        return this
    }
    fun setParam(name: String, value: Any?): Protocol<T> {
        protocolRequest.setParam(name, value)
        return this
    }

    /** Sets each field of [params] as a parameter. */
    fun setParams(params: JSONObject): Protocol<T> {
        params.keys().forEach { setParam(it, params.opt(it)) }
        return this
    }

    /**
     * The response is written on this thread and read by the caller after join, which makes the
     * write visible. The Handler is created on first use and then reused.
     */
    private inner class RetryHandlerThread(name: String) : HandlerThread(name) {
        var response: Response? = null

        private var mHandler: Handler? = null
        override fun getThreadHandler(): Handler {
            val handler = mHandler
            return if (handler == null) {
                Handler(looper).also { mHandler = it }
            } else {
                handler
            }
        }
    }
}
