/*
 * Runs the one-time SDK setup sequence as a suspend extension on the caller's CoroutineScope, so
 * jobs it launches are children of that scope and may still be running after it returns. A call
 * that finds setup already done or already running only notifies the listener on the main thread.
 * Otherwise it parses XML first, then fetches remote data in pairs on the IO dispatcher and
 * processes the results in a fixed order through AuthV4Impl. Any step that returns false ends the
 * flow silently. At the end it logs the total time and the part spent in UI-blocking steps.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.setupFlow(setupListener: AuthV4.AuthV4SetupListener) {
    val setupStartedTime = System.currentTimeMillis()
    if (AuthImpl.isInitialize()) {
        withContext(Dispatchers.Main) { notifyInitialized(setupListener) }
        return
    } else if (AuthV4Impl.isInProgressSetup) {
        withContext(Dispatchers.Main) { notifyInProgress(setupListener) }
        return
    } else {
        // Set before the first suspension point, so a later call that arrives while this one waits
        // sees the flow as in progress.
        AuthV4Impl.isInProgressSetup = true
        NetworkSessionDelimiter.reset()

        val internalSetupListener = InternalSetupListener(LoggerImpl.getCallMethodName(2), setupListener)
        AuthV4Impl.internalAuthV4SetupListener = internalSetupListener

        // Not awaited; resetDefaultState runs alongside parseXml.
        launch(AuthV4Impl.defaultDispatcher) { resetDefaultState() }
        val parseXmlJob = async(AuthV4Impl.defaultDispatcher) { parseXml(setupListener) }

        val resultParseSuccess = parseXmlJob.await()
        // A parse failure ends the flow here and no other step runs.
        if (!resultParseSuccess) return
        else {
            launch(AuthV4Impl.defaultDispatcher) { reportSetupListener(setupListener) }
            // Posted to the main looper and not awaited, so the emulator check finishes at an
            // unknown point relative to the steps below.
            AuthV4Impl.mainLooperHandler.post {
                Android.isEmulator()
                AuthV4Impl.checkEmulator()
            }
            launch(AuthV4Impl.ioDispatcher) { ioSetupStep() }

            // Metadata and agreement are fetched in parallel, but their results are handled in a
            // fixed order: metadata first.
            val getMetadataJob = async(AuthV4Impl.ioDispatcher) { getMetaDataFlow() }
            val getAgreementJob =  async(AuthV4Impl.ioDispatcher) { getAgreementFlow() }

            // The window that starts here also covers the metadata wait and the blocked-country
            // check. For example, a 1200 ms window here plus a 300 ms maintenance window gives
            // setupUiDelayedTime = 1500. A 2000 ms full run then logs a flow time of 500 ms.
            val setupPassedAgreementTime = System.currentTimeMillis()
            // Time spent in agreement and maintenance steps, excluded from the setup flow time
            var setupUiDelayedTime = 0L

            val getMetadataResult = getMetadataJob.await()
            val resultProceedMetadata = AuthV4Impl.setMetadataToConfiguration(getMetadataResult)
            if (!resultProceedMetadata) return
            else {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
            }

            val resultProceedBlockedCountry = AuthV4Impl.processProvisionBlockedCountry(getMetadataResult)
            if (!resultProceedBlockedCountry) return

            val resultGetAgreement = getAgreementJob.await()
            // A null agreement result skips the agreement and maintenance step instead of stopping
            // setup.
            if (resultGetAgreement != null) {
                val resultProceedAgreement = AuthV4Impl.processAgreementWithMaintenance(resultGetAgreement)
                if (!resultProceedAgreement) return
            }

            val setupPassedAgreementTime2 = System.currentTimeMillis()
            setupUiDelayedTime += ( setupPassedAgreementTime2 - setupPassedAgreementTime)

            val getIntegrationJob = async(AuthV4Impl.ioDispatcher) { integrationFlow() }
            val getIdpList = async(AuthV4Impl.ioDispatcher) { idpFlow() }

            val resultGetIntegration = getIntegrationJob.await()
            AuthV4Impl.processProvisionIntegration(resultGetIntegration)
            // Runs only when the configuration says the agreement does not determine the base
            // account. It is not awaited.
            if (!ConfigurationImpl.isAgreementDetermineBaseAccount()) {
                launch(AuthV4Impl.defaultDispatcher) { ensureBaseAccount() }
            }

            val setupPassedIntegrationTime = System.currentTimeMillis()
            val resultProceedMaintenance = AuthV4Impl.processProvisionIntegrationMaintenance(resultGetIntegration)
            // Sent before the maintenance result is checked, so it is logged even when setup stops
            // at that step.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
            if (!resultProceedMaintenance) return
            val setupPassedIntegrationTime2 = System.currentTimeMillis()
            setupUiDelayedTime += (setupPassedIntegrationTime2 - setupPassedIntegrationTime)

            val resultGetIdpList = getIdpList.await()
            val resultProcessIdpList = AuthV4Impl.processGetIDPList(resultGetIdpList)
            if (!resultProcessIdpList) return
            AuthV4Impl.processSignInType()

            // Reached only when every step has passed.
            val setupEndTime = System.currentTimeMillis()
            val fullSetupLoadingTime = setupEndTime - setupStartedTime
            LoggerImpl.i("Setup flow ui delayed ${setupUiDelayedTime} ms")
            LoggerImpl.i("Setup flow time is ${fullSetupLoadingTime - setupUiDelayedTime} ms")
            LoggerImpl.i("Setup flow full completed in $fullSetupLoadingTime ms")
        }
    }
}
