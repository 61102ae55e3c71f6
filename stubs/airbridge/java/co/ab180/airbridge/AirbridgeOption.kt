/*
 * Stand-in for the Airbridge attribution SDK's client classes (co.ab180.airbridge), which no
 * public registry serves: only the members the SDK's Airbridge provider calls, with their names
 * and signatures. The settings are kept as handed, for Airbridge.initializeSDK to record.
 */
package co.ab180.airbridge

enum class AirbridgeLogLevel { DEBUG, INFO, WARNING, ERROR }

/** The settings an app starts the SDK with. */
class AirbridgeOption internal constructor(
    val appName: String,
    val appToken: String,
    val secretId: String?,
    val secret: String?,
    val sdkEnabled: Boolean,
    val autoStartTrackingEnabled: Boolean,
    val logLevel: AirbridgeLogLevel,
    val appMarketIdentifier: String?,
)

class AirbridgeOptionBuilder(private val appName: String, private val appToken: String) {
    private var secretId: String? = null
    private var secret: String? = null
    private var sdkEnabled = true
    private var autoStartTrackingEnabled = true
    private var logLevel = AirbridgeLogLevel.WARNING
    private var appMarketIdentifier: String? = null

    fun setSDKSignature(secretId: String, secret: String) = apply { this.secretId = secretId; this.secret = secret }
    fun setSDKEnabled(enabled: Boolean) = apply { sdkEnabled = enabled }
    fun setAutoStartTrackingEnabled(enabled: Boolean) = apply { autoStartTrackingEnabled = enabled }
    fun setLogLevel(level: AirbridgeLogLevel) = apply { logLevel = level }
    fun setAppMarketIdentifier(identifier: String) = apply { appMarketIdentifier = identifier }

    fun build() = AirbridgeOption(appName, appToken, secretId, secret, sdkEnabled, autoStartTrackingEnabled, logLevel, appMarketIdentifier)
}
