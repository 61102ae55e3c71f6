/*
 * Declares the sign-in module's calls, each answering through a nullable AuthV4 listener rather
 * than a return value. Unlike the other module interfaces here, it does not extend HiveModule, so
 * it carries no registry key.
 */
package com.galvivo.module.interfaces

import com.galvivo.AuthV4

/**
 * The sign-in and account module's API as AuthV4Impl implements it.
 */
interface HiveAuthV4 {
    fun setFacebookPermission(permission: List<String>?)
    fun setup(setupListener: AuthV4.AuthV4SetupListener?)
    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?)
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?)
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?)
    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?)
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?)
    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?)
    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?)
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?)
}
