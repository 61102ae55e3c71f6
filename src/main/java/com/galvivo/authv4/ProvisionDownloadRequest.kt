/*
 * Delegates to AuthV4Impl's provision download request; being suspend, it needs a coroutine
 * caller.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4

internal suspend fun AuthV4.provisionDownloadRequest(){
    AuthV4Impl.requestProvisionDownload()
}
