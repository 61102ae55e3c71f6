package com.galvivo.module

import com.galvivo.logger.LoggerImpl

object HiveModuleManager {
    private val initialized: MutableMap<String, HiveModule> = mutableMapOf()

    // Registers the module only if no module with the same name is registered yet.
    // A duplicate name keeps the earlier module, and the caller still gets the name back.
    fun discover(hiveModule: HiveModule): String {
        val hiveModuleName = hiveModule.getHiveModuleName()
        if (!initialized.containsKey(hiveModuleName)) {
            initialized[hiveModuleName] = hiveModule
        }
        return hiveModuleName
    }

    fun getHiveModule(hiveModuleName: String): HiveModule? {
        val module = initialized[hiveModuleName]
        if (module == null) {
            LoggerImpl.d("$hiveModuleName Library not set.")
        }
        return module
    }

    inline fun <reified T : HiveModule> getHiveModule(): T? {
        // Finds only modules whose name is this type's fully qualified Java class name.
        val name = T::class.java.name
        val hiveModule = getHiveModule(name)
        // A module of another type gives null, not an exception.
        return hiveModule as? T
    }
}
