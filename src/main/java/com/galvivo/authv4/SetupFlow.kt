/*
 * Runs the SDK setup sequence in a coroutine: it refuses to start if already initialized or in
 * progress, parses the configuration XML, then fetches metadata, agreement, integration and IDP
 * data concurrently on the IO dispatcher. Results are awaited in a fixed order and each is passed
 * to an AuthV4Impl check, and a false check ends the flow early. Side tasks such as version
 * logging and provision and promotion downloads are launched without being awaited. Elapsed time
 * is split into UI delay and setup time for logging.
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

suspend fun CoroutineScope.setupFlow(listener: AuthV4.AuthV4SetupListener?) {
    val startTimePoint = System.currentTimeMillis()

    // If already initialized, block setup() calling
    if (AuthImpl.isInitialize()) {
        withContext(Dispatchers.Main) {
            setupAlreadyInitialized(listener)
        }
        return
    }

    // If already setup in progress, block. The check and the mark are one step, so overlapping
    // setup() calls on the dispatcher's threads can't both pass.
    if (synchronized(AuthV4Impl) { AuthV4Impl.isInProgressSetup.also { AuthV4Impl.isInProgressSetup = true } }) {
        withContext(Dispatchers.Main) {
            setupAlreadyInProgress(listener)
        }
        return
    }

    NetworkSessionDelimiter.reset()

    // Store AuthV4 setup listener
    val callbackFunctionName = LoggerImpl.getCallMethodName(2)
    AuthV4Impl.internalAuthV4SetupListener =
        InternalSetupListener(callbackFunctionName, listener)

    launch(AuthV4Impl.defaultDispatcher) {
        logHiveVersions()
    }

    // Parse configuration XML
    val parseXmlConfigurationJob = async(AuthV4Impl.defaultDispatcher) {
        parseXmlConfiguration(listener)
    }

    // Everything after this depends on a valid configuration; on failure reportInvalidXml has
    // already notified the listener, so the flow just returns.
    val isValidConfiguration = parseXmlConfigurationJob.await()

    // If validation of parse xml is failed no more do authV4 setup.
    if (!isValidConfiguration) {
        return
    }

    launch(AuthV4Impl.defaultDispatcher) {
        logSetupInfo(listener)
    }

    AuthV4Impl.mainLooperHandler.post {
        Android.isEmulator()
        AuthV4Impl.checkEmulator()
    }

    launch(AuthV4Impl.ioDispatcher) {
        setupProvisionDownload()
    }

    // Metadata and agreement requests run in parallel here but are awaited one after the other
    // below.
    val metaDataJob = async(AuthV4Impl.ioDispatcher) {
        metaDataFlow()
    }

    val agreementJob = async(AuthV4Impl.ioDispatcher) {
        agreementFlow()
    }

    // Time spent from here through the agreement check, including any blocking popups, counts as
    // UI delay rather than setup time.
    val uiDelayStartTime = System.currentTimeMillis()

    // Setup flow blocked here to get metaData result
    val metaData = metaDataJob.await()
    // Each AuthV4Impl process or set call returning false stops setup here with no further
    // callback from this function.
    if (!AuthV4Impl.setMetadataToConfiguration(metaData)) {
        return
    }

    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

    // Blocked provision update
    if (!AuthV4Impl.processProvisionBlockedCountry(metaData)) {
        return
    }

    val agreement = agreementJob.await()
    // Show maintenance (Validation only setup flow blocking condition)
    if (agreement != null && !AuthV4Impl.processAgreementWithMaintenance(agreement)) {
        return
    }

    val uiDelayedTime = System.currentTimeMillis() - uiDelayStartTime

    val integrationJob = async(AuthV4Impl.ioDispatcher) {
        integrationFlow()
    }

    // The IDP list is fetched alongside integration but only awaited after the maintenance check
    // passes.
    val idpJob = async(AuthV4Impl.ioDispatcher) {
        idpFlow()
    }

    val integration = integrationJob.await()
    AuthV4Impl.processProvisionIntegration(integration)

    if (!ConfigurationImpl.isAgreementDetermineBaseAccount()) {
        launch(AuthV4Impl.defaultDispatcher) {
            setupPromotionDownloadInfo()
        }
    }

    val maintenanceStartTime = System.currentTimeMillis()

    if (!AuthV4Impl.processProvisionIntegrationMaintenance(integration)) {
        // The NOTICE_POPUP funnel is logged on both the stopping and continuing paths.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
        return
    }

    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

    val totalMaintenanceTime =
        System.currentTimeMillis() - maintenanceStartTime
    // For example, 300 ms of agreement delay plus 1200 ms of maintenance gives 1500 ms; with a
    // 2000 ms total, setup time logs as 500 ms.
    val totalUiDelayedTime = uiDelayedTime + totalMaintenanceTime

    val idpList = idpJob.await()

    if (!AuthV4Impl.processGetIDPList(idpList)) {
        return
    }

    AuthV4Impl.processSignInType()

    val totalTime = System.currentTimeMillis() - startTimePoint

    LoggerImpl.i("Setup flow ui delayed $totalUiDelayedTime ms")
    LoggerImpl.i("Setup flow time is ${totalTime - totalUiDelayedTime} ms")

    LoggerImpl.i("Setup flow full completed in $totalTime ms")
}
