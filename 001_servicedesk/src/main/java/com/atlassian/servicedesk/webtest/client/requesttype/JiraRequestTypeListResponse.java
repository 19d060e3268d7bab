// Product test framework (own code): the request types an issue may take on the create or edit screen, valid and invalid.
package com.atlassian.servicedesk.webtest.client.requesttype;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraRequestTypeListResponse {
    private List<JiraRequestTypeResponse> validRequestTypes;
    private List<JiraRequestTypeResponse> invalidRequestTypes;

    public List<JiraRequestTypeResponse> getValidRequestTypes() {
        return validRequestTypes;
    }

    public List<JiraRequestTypeResponse> getInvalidRequestTypes() {
        return invalidRequestTypes;
    }
}
