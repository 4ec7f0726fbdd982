// Stand-in for the host SDK's ModuleManager (its maker's, not served): finds a module's service
// through java.util.ServiceLoader and keeps one instance of it for the process.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

object ModuleManager {
    private val services = HashMap<Class<*>, IService>()

    @Synchronized
    fun getService(clazz: Class<out IService>): IService? =
        services[clazz] ?: ServiceLoader.load(clazz, clazz.classLoader).firstOrNull()?.also { services[clazz] = it }
}
