// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans;

public class WebPanelModuleBean extends ModuleBean {
    public static ModuleBean.Builder<?, WebPanelModuleBean> newWebPanelBean() {
        return new ModuleBean.Builder<>(new WebPanelModuleBean());
    }
}
