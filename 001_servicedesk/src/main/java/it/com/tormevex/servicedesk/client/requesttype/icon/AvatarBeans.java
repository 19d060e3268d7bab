// Own model: a project's system and custom request type icons.
package it.com.tormevex.servicedesk.client.requesttype.icon;

import java.util.List;

/**
 * Each list is filled from the response property of the same name. A list the JSON omits stays
 * null rather than empty, so callers must check before iterating.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AvatarBeans {
    private List<AvatarBean> system;
    private List<AvatarBean> custom;

    public List<AvatarBean> getSystem() { return system; }
    public void setSystem(List<AvatarBean> system) { this.system = system; }
    public List<AvatarBean> getCustom() { return custom; }
    public void setCustom(List<AvatarBean> custom) { this.custom = custom; }
}
