// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans;

public class WebSectionModuleBean extends ModuleBean {
    public static ModuleBean.Builder<?, WebSectionModuleBean> newWebSectionBean() {
        return new ModuleBean.Builder<>(new WebSectionModuleBean());
    }
}
