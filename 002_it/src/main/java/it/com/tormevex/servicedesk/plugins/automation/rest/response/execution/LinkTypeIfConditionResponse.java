// Own model: the issue link types (with directions) the link type automation condition offers.
package it.com.tormevex.servicedesk.plugins.automation.rest.response.execution;

import java.util.List;
import java.util.Map;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class LinkTypeIfConditionResponse {
    private List<Map<String, Object>> linkTypes;

    public List<Map<String, Object>> getLinkTypes() { return linkTypes; }
    public void setLinkTypes(List<Map<String, Object>> linkTypes) { this.linkTypes = linkTypes; }
}
