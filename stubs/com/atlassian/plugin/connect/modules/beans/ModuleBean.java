// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans;

import com.atlassian.plugin.connect.modules.beans.nested.I18nProperty;

/** The fields every module of an add-on descriptor shares, filled in by a builder. */
public abstract class ModuleBean {
    private String key;
    private I18nProperty name;
    private String location;
    private String url;
    private AddonUrlContext context;

    /** Builds a module: each with* sets the field of that name. */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<B, M>, M extends ModuleBean> {
        private final M bean;

        Builder(M bean) {
            this.bean = bean;
        }

        public B withKey(String key) {
            ((ModuleBean) bean).key = key;
            return (B) this;
        }

        public B withName(I18nProperty name) {
            ((ModuleBean) bean).name = name;
            return (B) this;
        }

        public B withLocation(String location) {
            ((ModuleBean) bean).location = location;
            return (B) this;
        }

        public B withUrl(String url) {
            ((ModuleBean) bean).url = url;
            return (B) this;
        }

        public B withContext(AddonUrlContext context) {
            ((ModuleBean) bean).context = context;
            return (B) this;
        }

        public M build() {
            return bean;
        }
    }
}
