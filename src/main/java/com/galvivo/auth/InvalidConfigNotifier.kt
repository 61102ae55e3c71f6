/*
 * Reports that the configuration XML failed to parse. initializeSettings posts it to the main
 * looper after clearing both in-progress flags. Any supplied listener receives an
 * AuthInvalidConfigurationXml result with code -1 and a null init result.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener
import com.galvivo.logger.LoggerImpl

/**
 * [ConfigurationImpl.parseXmlConfigurationFile] 결과가 <br>
 * 정상적이지 않을 때 들어오는 [initializeListener]를 호출해준다.
 */
internal class InvalidConfigNotifier internal
constructor(private val initializeListener: AuthInitializeListener?) : Runnable {
    override fun run() {
        LoggerImpl.w(AuthDataInterface.TAG, "parse error - check configuration xml file")

        if (initializeListener != null) {
            // The message repeats the logged warning, so both point to the XML file.
            val RESULT_INVALID_CONFIG = ResultAPI(-1, ResultAPI.Code.AuthInvalidConfigurationXml, "parse error - check configuration xml file")
            initializeListener.onAuthInitialize(RESULT_INVALID_CONFIG, null)
        }
    }

}
