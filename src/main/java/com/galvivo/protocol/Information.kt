package com.galvivo.protocol

/**
 * Object <b>Information</b>
 */
object Information {
    /**
     * Hive Protocol Version.
     *
     * Format: Major.Minor.Maintenance
     */
    const val Version = "25.2.2"
}
