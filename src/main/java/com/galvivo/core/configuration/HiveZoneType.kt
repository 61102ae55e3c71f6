package com.galvivo.core.configuration

/**
 * The server zone the SDK talks to; [value] prefixes the SDK's stored property files.
 */
enum class HiveZoneType(val value: String) {
    REAL("real"),
    SANDBOX("sandbox"),
    TEST("test"),
    DEV("dev")
}
