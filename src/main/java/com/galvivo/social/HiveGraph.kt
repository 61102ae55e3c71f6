package com.galvivo.social

/**
 * Values the SDK's web pages receive with every page they open (for example the membership
 * session under "peppermint").
 */
object HiveGraph {
    val defaultData: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    fun addDefaultData(key: String, value: String) {
        defaultData[key] = value
    }
}
