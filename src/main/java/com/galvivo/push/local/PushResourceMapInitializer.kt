package com.galvivo.push.local

import com.galvivo.Configuration
import java.util.concurrent.ConcurrentHashMap

/**
 * Lazy initializer for PushResourceHandler.map: loads the stored push resources.
 */
internal object PushResourceMapInitializer : () -> ConcurrentHashMap<Int, PushResource> {
    /**
     * Runs when map is first accessed, so Configuration.context must already be set.
     */
    override fun invoke(): ConcurrentHashMap<Int, PushResource> = PushResourceHandler.load(Configuration.context.applicationContext)
}
