// Stand-in for the host SDK's ModuleContext (its maker's, not served): what the host hands a module at start.
package game.main;

import android.content.Context;

import java.util.Map;

public class ModuleContext {
    private final Context appContext;
    private final Map<String, Object> moduleConfig;

    public ModuleContext(Context appContext, Map<String, Object> moduleConfig) {
        this.appContext = appContext;
        this.moduleConfig = moduleConfig;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Map<String, Object> getModuleConfig() {
        return moduleConfig;
    }
}
