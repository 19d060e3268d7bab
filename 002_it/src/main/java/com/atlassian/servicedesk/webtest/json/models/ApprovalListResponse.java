// Product test framework (own code): the customer portal's approval list model (its size).
package com.atlassian.servicedesk.webtest.json.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApprovalListResponse {
    @JsonProperty
    private int totalResults;

    public int totalResults() { return totalResults; }
}
