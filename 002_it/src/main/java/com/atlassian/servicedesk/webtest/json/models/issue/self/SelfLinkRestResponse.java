// Product test framework (own code): the self link of a REST answer.
package com.atlassian.servicedesk.webtest.json.models.issue.self;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class SelfLinkRestResponse {
    private String self;

    public String getSelf() { return self; }
    public void setSelf(String self) { this.self = self; }
}
