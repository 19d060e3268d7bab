// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.util;

public final class ModuleKeyUtils {
    private ModuleKeyUtils() {
    }

    /** The full key of an add-on's module, as the product names it: &lt;add-on key&gt;__&lt;module key&gt;. */
    public static String addonAndModuleKey(String addonKey, String moduleKey) {
        return addonKey + "__" + moduleKey;
    }
}
