package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.ui.HiveUiActivity

object AuthV4Impl : HiveAuthV4 {

    private val mainLooperHandler = Handler(Looper.getMainLooper())
    private var isSetup = false

    private var isInProgressTerms = false
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // With no listener there is nowhere to report, so the call returns without any callback.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.")
            // This result is posted to the main looper, while the in-progress result below is
            // delivered directly on the calling thread.
            mainLooperHandler.post { listener.onAuthV4ShowTerms(result) }
            return
        }

        if (isInProgressTerms) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress.")
            listener.onAuthV4ShowTerms(result)
            return
        }
        // Cleared only in the HiveUiActivity result callback. Until that runs, every showTerms
        // call gets the in-progress result.
        isInProgressTerms = true

        // A missing property becomes an empty string, not null.
        val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url") ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
        HiveUiActivity.launch(HiveActivity.recentActivity) { result ->
            isInProgressTerms = false
            listener.onAuthV4ShowTerms(result)
        }
    }

    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType, null, listener)
    }

    /**
     * One flag is shared by signIn, signInWithAuthKey, signOut and disconnect, so only one of them
     * runs at a time. Each sets it only after all its checks pass, and clears it in the network
     * callback before calling the listener. The listener can therefore start the next call right
     * away.
     */
    private var isInProgressSign = false
    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first"),
                null, fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress"),
                null, fApiName, listener
            )
            return
        }

        // A null, empty or whitespace-only key is refused before any network call.
        if (authKey.isNullOrBlank()) {
            val message = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            // The full key goes only to wL. wR gets the message without it.
            LoggerImpl.wL(AuthV4.TAG, message)
            LoggerImpl.wR(AuthV4.TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, message),
                null, fApiName, listener
            )
            return
        }

        // Sign-in by auth key also refuses while a stored session exists. Unlike signIn, there is
        // no AUTO exception.
        if (AuthV4Account.readPlayerInfo() != null) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Exist remain session. please SignOut first."),
                null, fApiName, listener
            )
            return
        }

        isInProgressSign = true

        processGamerId(authKey, fApiName, listener)
    }

    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first")
            onSignOutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"),
                fApiName, listener
            )
            return
        }

        // signOut is refused while any sign, sign-out or disconnect is still running.
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signOut] Sign is already in progress"),
                fApiName, listener
            )
            return
        }

        isInProgressSign = true

        AuthV4Network.signOut { result ->
            isInProgressSign = false
            onSignOutFinish(result, fApiName, listener)
        }
    }

    private fun processGamerId(authKey: String?, fApiName: String?, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId(authKey)")

        // The flag is cleared before the listener runs, whatever the result.
        AuthV4Network.isGamerId(authKey) { result, playerInfo ->
            isInProgressSign = false
            onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }

    @Synchronized
    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // Read before the listener and setup checks, but used only after they pass.
        val playerInfo = AuthV4Account.getPlayerInfo()

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first."),
                fApiName, listener
            )
            return
        }

        // A null or blank name is refused before it is resolved to a ProviderType.
        if (providerName.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] ProviderType is null.")
            onDisconnectFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[disconnect] ProviderType is null."),
                fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Sign is already in progress.")
            onDisconnectFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[disconnect] Sign is already in progress."),
                fApiName, listener
            )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need sign in first.")
            onDisconnectFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[disconnect] Need sign in first."),
                fApiName, listener
            )
            return
        }

        val providerType = AuthV4.ProviderType.getProviderType(providerName)

        // Known providers are looked up by type, custom providers by name.
        val providerInfo = if (providerType != null) {
             // A name that getProviderType does not recognize is looked up in the custom map with
             // the raw string.
             playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }

        // A provider with no entry for this player counts as already disconnected, and no request
        // is sent.
        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] this provider type is already disconnected, connect first.")
            onDisconnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderAlreadyDisconnected,
                    "[disconnect] this provider type is already disconnected, connect first."
                ), fApiName, listener
            )
            return
        }

        isInProgressSign = true

        AuthV4Network.disconnect(playerInfo, providerInfo) { result ->
            isInProgressSign = false
            onDisconnectFinish(result, fApiName, listener)
        }
    }

    /**
     * Checks the remaining session, then signs in with the given provider.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first"),
                null, fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[SignIn] Sign is already in progress"),
                null, fApiName, listener
            )
            return
        }

        val playerInfo = AuthV4Account.readPlayerInfo()

        // A stored session allows only AUTO. Any other provider must wait for signOut first.
        if (playerInfo != null && providerType != AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first."),
                null, fApiName, listener
            )
            return
        }

        // AUTO resumes a stored session, so it fails when none exists.
        if (playerInfo == null && providerType == AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."),
                null, fApiName, listener
            )
            return
        }

        // Set after the session checks so that their early returns leave the flag clear.
        isInProgressSign = true

        when (providerType) {
            AuthV4.ProviderType.GUEST -> {
                // A token supplied by the caller skips the reCAPTCHA step. Only a null or blank
                // token triggers the module lookup.
                if (tokenFromWeb.isNullOrBlank()) {
                    val googleRecaptcha = HiveModuleManager.getHiveModule(GoogleRecaptcha::class.java.name) as? GoogleRecaptcha
                    googleRecaptcha?.apply {
                        // The listener is reached only from the reCAPTCHA callback, and
                        // internalSignInGuest receives whatever token that callback passes.
                        executeRecaptcha { token -> internalSignInGuest(fApiName, token, listener) }
                    } ?: run {
                        // Without the reCAPTCHA module, guest sign-in goes on without a token unless reCAPTCHA is required.
                        if (isRecaptchaEnable()) {
                            LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained")
                            // No network call follows on this path, so the flag is cleared here.
                            // If it were not, every later sign call would be refused as in
                            // progress.
                            isInProgressSign = false
                            onSignInFinish(
                                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveRecaptcha"),
                                null, fApiName, listener
                            )
                            return
                        }

                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] Google Provider is null.")
                    }
                } else {
                    LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, tokenFromWeb, listener)
                }
            }
            AuthV4.ProviderType.AUTO -> internalSignInPlayer(fApiName, listener)
            AuthV4.ProviderType.HIVE,
            AuthV4.ProviderType.FACEBOOK,
            AuthV4.ProviderType.GOOGLE,
            AuthV4.ProviderType.QQ,
            AuthV4.ProviderType.VK,
            AuthV4.ProviderType.WECHAT,
            AuthV4.ProviderType.APPLE,
            AuthV4.ProviderType.SIGNIN_APPLE,
            AuthV4.ProviderType.HUAWEI,
            AuthV4.ProviderType.STEAM -> {
                signInProvider(fApiName, providerType, listener)
            }
            else -> {
                signInProvider(fApiName, providerType, listener)
            }
        }
    }


    class Agreement : DataModel, Parcelable {
        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        var agreementExUrl: String? = null
        var parameter: Map<String, String>? = null

        constructor(parcel: Parcel) : super() {
            readFromParcel(parcel)
        }

        /**
         * Leaves agreementExUrl null. The next constructor also sets it.
         */
        constructor(
            did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode, type: String?, url: String?,
            groupCode: String?, version: Int, reviewUrl: String?, scheme: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        constructor(
            did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode, type: String?, url: String?,
            groupCode: String?, version: Int, reviewUrl: String?, scheme: String?, agreementExUrl: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                /**
                 * Built once from values(), so a new constant is found by getViewMode without
                 * further changes.
                 */
                private val map = HashMap<String, ViewMode>()
                init {
                    for (VIEWMODE in values()) { map[VIEWMODE.value] = VIEWMODE }
                }

                /**
                 * Returns null for a null key or any string other than "require" or "option".
                 */
                fun getViewMode(key: String?): ViewMode? { return map[key] }
            }
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field in one method without the other shifts every later value.
         */
        private fun readFromParcel(source: Parcel) {
            did = source.readString()
            country = source.readString()
            show = source.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(source.readString())
            type = source.readString()
            url = source.readString()
            groupCode = source.readString()
            version = source.readInt()
            reviewUrl = source.readString()
            scheme = source.readString()
        }

        /**
         * The Parcel holds no file descriptors, so there are no special contents to report.
         */
        override fun describeContents(): Int { return 0 }

        override fun toString(): String { return "Agreement : \n" +
                "  did: $did\n" +
                "  country: $country\n" +
                "  show: $show\n" +
                "  VIEWMODE: $VIEWMODE\n" +
                "  type: $type\n" +
                "  url: $url\n" +
                "  groupCode: $groupCode\n" +
                "  version: $version\n" +
                "  reviewUrl: $reviewUrl\n" +
                "  scheme: $scheme\n" }

        /**
         * Only these ten fields are written, so agreementExUrl and parameter come back null in a
         * copy made through a Parcel. The order must match readFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            // A Boolean is stored as 1 or 0. Reading treats only 1 as true.
            dest.writeInt(if (show) 1 else 0)
            // The enum is stored by its string value, not its ordinal, so reordering ViewMode does
            // not change parcels. A null VIEWMODE writes a null string, and getViewMode turns that
            // back into null.
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(source: Parcel): Agreement { return Agreement(source) }
            override fun newArray(size: Int): Array<Agreement?> { return arrayOfNulls(size) }
        }
    }
}
