package com.evrivel.mobile.eossdk

import eoshost.EosHost
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Runs outside Robolectric: the bridge asks the host about redaction once per process, and the
 * plain class loader is a process of its own to it, apart from the Robolectric sandbox's.
 */
class EOSLogRedactionOffTest {
    @Test
    fun hostIncludingRedactedDataTurnsRedactionOff() {
        EosHost.load()
        EosHost.setIncludeRedact(true)
        assertEquals("https://game.example/?token=t", EOSLog.Redact("https://game.example/?token=t"))
        assertEquals("abcdefghij", EOSLog.RedactMid("abcdefghij"))
    }
}
