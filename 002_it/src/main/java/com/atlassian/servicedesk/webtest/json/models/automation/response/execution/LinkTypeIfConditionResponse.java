// Product test framework (own code): the issue link types (with directions) the link type automation condition offers.
package com.atlassian.servicedesk.webtest.json.models.automation.response.execution;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkTypeIfConditionResponse {
    private List<Map<String, Object>> linkTypes;

    public List<Map<String, Object>> getLinkTypes() { return linkTypes; }
    public void setLinkTypes(List<Map<String, Object>> linkTypes) { this.linkTypes = linkTypes; }
}
