// Stand-in for the host SDK's ModuleLifecycle (its maker's, not served): what the host calls to start a module.
package com.bytedance.ttgame.framework.module.spi;

import game.main.ModuleContext;

public interface ModuleLifecycle {
    void onInit(ModuleContext context);
}
