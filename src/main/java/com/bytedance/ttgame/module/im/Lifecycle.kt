/*
 * Module lifecycle hook: on init, it stores the module context in a shared static field, then
 * passes the app context and module config to the IM service.
 */
package com.bytedance.ttgame.module.im

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.im.api.IIMService
import game.main.ModuleContext

class Lifecycle : ModuleLifecycle {

    companion object {
        @JvmField
        var moduleContext: ModuleContext? = null
    }

    override fun onInit(subModuleContext: ModuleContext) {
        moduleContext = subModuleContext

        // The cast requires the registered IIMService to be an IMService; any other implementation
        // throws ClassCastException.
        val imService = ModuleManager.getService(IIMService::class.java) as IMService
        imService.onInit(subModuleContext.appContext, subModuleContext.getModuleConfig())
    }
}
