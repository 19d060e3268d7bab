// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans;

public class WebItemModuleBean extends ModuleBean {
    public static ModuleBean.Builder<?, WebItemModuleBean> newWebItemBean() {
        return new ModuleBean.Builder<>(new WebItemModuleBean());
    }
}
