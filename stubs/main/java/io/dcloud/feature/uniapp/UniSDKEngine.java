// Stand-in for the uni-app (DCloud) host API: the module registry that JS names resolve through.
package io.dcloud.feature.uniapp;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKEngine {
    private static final Map<String, Class<? extends UniModule>> MODULES = new LinkedHashMap<>();

    public static void registerUniModule(String moduleName, Class<? extends UniModule> moduleClass) throws Exception {
        if (moduleName == null || moduleClass == null) {
            throw new IllegalArgumentException("module name and class are required");
        }
        MODULES.put(moduleName, moduleClass);
    }

    /** The registered modules, read by the host. */
    public static Map<String, Class<? extends UniModule>> getModules() {
        return MODULES;
    }
}
