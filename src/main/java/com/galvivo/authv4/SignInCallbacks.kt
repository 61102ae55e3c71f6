package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.CustomAuthSignInIdp

// The callbacks of sign-in and sign-out that hand a network or provider answer back to
// AuthV4Impl's finish methods.

/** Sign-out's last step: the providers are logged out, so sign-out is done. */
internal class SignOutLogoutCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener,
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(ResultAPI(), fApiName, listener)
    }
}

/** A sign-in refused for a blacklisted player ends with the server's result once the notice closes. */
internal class SignInGuestBlacklistCallback(
    private val fApiName: String,
    private val result: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val listener: AuthV4.AuthV4SignInListener?,
) : (ResultAPI) -> Unit {
    override fun invoke(dialogResult: ResultAPI) {
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

internal class SignInPlayerBlacklistCallback(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

/** A provider sign-in refused for a blacklisted player ends as a player sign-in does. */
internal typealias SignInProviderBlacklistCallback = SignInPlayerBlacklistCallback

internal class SelectConflictBlacklistCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
    }
}

/** After the sign-out a -9 answer asks for, the sign-in reports that answer. */
internal open class SignInGuestSignOutCallback(
    private val listener: AuthV4.AuthV4SignInListener?,
    private val result: ResultAPI,
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(signOutResult: ResultAPI) {
        listener?.onAuthV4SignIn(result, null)
    }
}

internal class SignInPlayerSignOutCallback(listener: AuthV4.AuthV4SignInListener?, result: ResultAPI) :
    SignInGuestSignOutCallback(listener, result)

internal class SignInProviderSignOutCallback(listener: AuthV4.AuthV4SignInListener?, result: ResultAPI) :
    SignInGuestSignOutCallback(listener, result)

/** onSignInFinish's AuthV4NeedSignIn path: once signed out, the sign-in's result is reported. */
internal class OnSignInFinishSignOutListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
    private val signInResult: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
        listener?.onAuthV4SignIn(signInResult, playerInfo)
    }
}

/** After a conflict bind's profile upload, the sign-in finishes with the bind's result. */
internal class SelectConflictUploadCallback(
    private val result: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
) : (ResultAPI) -> Unit {
    override fun invoke(uploadResult: ResultAPI) {
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

/** Sign-in's last step after the GDPR check: the player is recorded as signed in and reported. */
internal class SignInGdprCheckedCallback(
    private val fApiName: String,
    private val signInResult: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo,
    private val listener: AuthV4.AuthV4SignInListener?,
) : () -> Unit {
    override fun invoke() {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
            Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, playerInfo.playerId.toString())
            Property.INSTANCE.writeProperties()
            listener?.onAuthV4SignIn(signInResult, playerInfo)
        }
    }
}

/** A refunded player's sign-in ends when the repayment screen closes. */
internal class RepaymentCallback(private val listener: AuthV4.AuthV4SignInListener?) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.mainLooperHandler.post { listener?.onAuthV4SignIn(result, AuthV4Account.playerInfo) }
    }
}

/** GDPR check: whatever the policy answer, sign-in goes on. */
internal class GDPRAgreementCallback(private val callback: () -> Unit) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        LoggerImpl.d(AuthV4.TAG, "[GDPR] policy: $result")
        callback()
    }
}

/** After an IdP login, signs in to the server with the provider's account. */
internal class SignInProviderLoginCallback(
    private val adapter: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val providerType: AuthV4.ProviderType,
) : AuthV4ProviderAdapter.AuthV4LoginListener {
    override fun getListener(): AuthV4ProviderAdapter.AuthV4LoginListener = this

    override fun onAuthV4LoginSuccess(playerInfo: AuthV4.PlayerInfo?) {
        AuthV4Impl.internalSignInProvider(adapter, null, fApiName, listener)
    }

    override fun onAuthV4LoginFail(resultAPI: ResultAPI) {
        AuthV4Impl.onSignInFinish(resultAPI, null, fApiName, listener)
    }

    override fun onAuthV4LoginCancel() {
        AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, "[signIn] $providerType login canceled"), null, fApiName, listener)
    }
}

/** Uploads the provider's profile, then calls back with its result. */
internal class ProfileUploadCallback(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI) -> Unit,
) : AuthV4ProviderAdapter.ProviderGetProfileListener {
    override fun onProviderGetProfileListener(result: ResultAPI) {
        LoggerImpl.d(AuthV4.TAG, "[uploadProfile] ${provider.myProviderInfo.providerType}: $result")
        callback(result)
    }
}

/** The gamer id check's answer finishes the sign-in. */
internal class ProcessGamerIdCallback(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
) : (ResultAPI, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

/** A custom auth key sign-in: the player and tokens are kept, then sign-in finishes. */
internal class CustomSignInProviderCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?, String?) -> Unit {
    override fun invoke(result: ResultAPI, idp: CustomAuthSignInIdp, playerInfo: AuthV4.PlayerInfo?, refreshToken: String?, idpId: String?) {
        if (result.isSuccess && playerInfo != null) {
            AuthV4Account.writePlayerInfo(playerInfo)
            refreshToken?.let { AuthV4Account.writeToken(playerInfo.accessToken, it) }
        } else {
            AuthV4Account.memoryReset()
        }
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}
