// Product test framework (own code): a request type as the issue create and edit screens list it.
package com.atlassian.servicedesk.webtest.client.requesttype;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraRequestTypeResponse {
    private String name;

    public String getName() {
        return name;
    }
}
